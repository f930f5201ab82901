package com.ibm.appium;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.touch.TouchActions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteTouchScreen;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Parameters;

/**
 * This is the base for the mobile tests. The drivers and settings are static, so all test
 * instances in the JVM share one driver per platform. Only the driver matching PLATFORM is ever
 * created, and every helper branches on PLATFORM.
 */
public class TestBase {

	// Appium Drivers
	public static AndroidDriver androidDriver;
	public static IOSDriver iosDriver;
	public HashMap<String, String> properties = new HashMap<String, String>();
	/**
	 * This is per instance and is only true while recursiveWindowSwitch is scanning contexts.
	 */
	private boolean switchingWindows = false;

	// Platform Version
	public static String PLATFORM = "";
	public static String PLATFORM_VERSION = "";

	// Appium URL
	public static String APPIUM_URL = "http://localhost:4723/wd/hub/";
	
	//Sales Connect URL
	public static String BROWSER_URL = "";

	// Directory Variables
	public static String WORKSPACE_DIR = System.getenv("user.home");
	public static String JENKINS_WORKSPACE = "";

	// Application Configuration Variables
	public static boolean APP_REINSTALL = true;
	public static boolean APP_AUTOLAUNCH = true;

	// Android Configuration Variables
	public static String ANDROID_APP_DIR = "";
	public static String ANDROID_APP_PACKAGE = "";
	public static String ANDROID_APP_ACTIVITY = "";
	public static String ANDROID_DEVICE_NAME = "";
	public static String DEVICE = "";

	// iOS Configuration Variables
	public static String IOS_APP_DIR = "";
	public static String IOS_APP_BUNDLEID = "";
	public static String IOS_DEVICE_NAME = "";
	public static String IOS_DEVICE_VERSION = "";
	public static String IOS_LAUNCH_TIMEOUT = "";
	public static String IOS_APP = "";
	public static String IOS_DEVICE_UDID = "";
	
//	sales connect object mask
	public static String SALESCONNECT_MASK = "//div[@id='mask']";
	public static String SALESCONNECT_OVERLAY = "//div[@id='overlay']";

	@Parameters({ "mobile_platform", "platform_version", "browser_url" })
	@BeforeTest(groups = { "Mobile, Search" })
	public void config(String mobile_platform, String platform_version, String browser_url) {
		parseConfig(mobile_platform, platform_version, browser_url);
		System.out.println("browser_url::"+browser_url);
		System.out.println("PLATFORM::" + PLATFORM);
		System.out.println("PLATFORM_VERSION::" + PLATFORM_VERSION);
	}

	/**
	 * Setup method for the test (automated on every test). This method verifies which device the tests are being setup for, and
	 * then configures the Desired Capabilities accordingly from the values read from the 'test.properties' file.
	 * Once this is completed, it creates a new instance of the Android or iOS driver using the Desired Capabilities.
	 * Creating the 'driver' instance allows the tests to interact with the device in step with the automated tests.
	 * An invalid Appium URL is silently ignored and no driver is created.
	 */

	@BeforeMethod
	public void setUp() {

		// A non-empty JENKINS_WORKSPACE takes precedence over the workspace.dir value read in
		// parseConfig.
		if (!JENKINS_WORKSPACE.equals("")) {
			WORKSPACE_DIR = JENKINS_WORKSPACE;
		}

		DesiredCapabilities caps = new DesiredCapabilities();

		if (PLATFORM.toLowerCase().equals("ios")) {

			File appDir = new File(IOS_APP_DIR);
			System.out.println("IOS_DEVICE_NAME::" + IOS_DEVICE_NAME);
			caps.setCapability("platformName", PLATFORM);
			caps.setCapability("platformVersion", PLATFORM_VERSION);
			caps.setCapability("automationName", "appium");
			caps.setCapability("deviceName", IOS_DEVICE_NAME);
			caps.setCapability("launchTimeout", IOS_LAUNCH_TIMEOUT);
			 caps.setCapability("autoLaunch", APP_AUTOLAUNCH);
			 caps.setCapability("handlesAlerts", true);
			// "iPhone Simulator" is the value parseConfig stores when ios.device.udid is empty.
			// Any other value is treated as a real device, so bundleId and udid are sent instead
			// of the app path.
			if (!IOS_DEVICE_UDID.equals("iPhone Simulator")) {
				System.out.println("Running app " + IOS_APP_BUNDLEID + " on a real device: " + IOS_DEVICE_NAME + "("
						+ IOS_DEVICE_UDID + ")");
				caps.setCapability("bundleId", IOS_APP_BUNDLEID);
				caps.setCapability("udid", IOS_DEVICE_UDID);
			} else {
				System.out.println("Running on the iOS Simulator");
				caps.setCapability("app", IOS_APP);
				caps.setCapability("browserName", "iOS");
			}

		} else if (PLATFORM.toLowerCase().equals("android")) {

			File appDir = new File(ANDROID_APP_DIR);

			caps.setCapability("platformName", PLATFORM);
			// PLATFORM_VERSION is null when the suite gives no platform_version, and the
			// capability is then left out.
			if (null != PLATFORM_VERSION) {
				caps.setCapability("platformVersion", PLATFORM_VERSION);
			}

			// DEVICE holds the automationName property, or null when it is unset.
			if (null != DEVICE) {
				
				caps.setCapability("automationName", DEVICE);
			}
			
			// If app.reinstall is set to false, the app will not reinstall and not reset
			if (APP_REINSTALL == false) {
				caps.setCapability("fullReset", false);
				caps.setCapability("noReset", true);
			}
			
			// compressApp writes a zip on every setUp, but on Android the capability receives the
			// plain app file path.
			caps.setCapability("app", compressApp(appDir));
			caps.setCapability("appActivity", ANDROID_APP_ACTIVITY);
			caps.setCapability("appPackage", ANDROID_APP_PACKAGE);
			caps.setCapability("deviceName", ANDROID_DEVICE_NAME);
			caps.setCapability("autoLaunch", APP_AUTOLAUNCH);
			 caps.setCapability("handlesAlerts", true);
			
			System.out.println("APP_DIR::" + appDir);

		} else {
			System.out.println("Unknown Platform!! The platform set is not 'iOS' or 'Android'..");
			// Exit codes: 4 for an unknown platform here. parseConfig uses 2 for general or
			// missing settings and 3 for missing or invalid platform app settings.
			System.exit(4);
		}

		try {
			// Quit any existing driver, then instantiate the driver for the platform
			if (PLATFORM.equals("android") && androidDriver != null) {
				androidDriver.quit();
				sleep(5000);
			} else if (PLATFORM.equals("ios") && iosDriver != null) {
				iosDriver.quit();
				sleep(5000);
			}

			if (PLATFORM.equals("ios")) {
				iosDriver = new IOSDriver(new URL(APPIUM_URL), caps);
			} else if (PLATFORM.equals("android")) {
				androidDriver = new AndroidDriver(new URL(APPIUM_URL), caps);
			}

		} catch (MalformedURLException e) {
		}
	}

	/**
	 * After every test, the tear down method clears the driver from the device, so that the tests can set up the driver again the next time cleanly.
	 * 
	 * It is called after every test
	 * 
	 */
	@AfterMethod
	public void tearDown() {

		// Quit failures are swallowed so teardown never fails a test. The static field is not
		// cleared.
		try {
			if (PLATFORM.equals("android") && androidDriver != null) {
				androidDriver.quit();
			} else if (PLATFORM.equals("ios") && iosDriver != null) {
				iosDriver.quit();
			}
		} catch (Exception e) {
		}

	}
	/**
	 * Switches to the webview context; on iOS it keeps trying webview contexts until one shows an HTML page.
	 */
	public void switchToContentHybrid() {

		if (this.PLATFORM.equals("android")) {
			// The 10 s pause gives the webview time to appear. The first context whose name
			// contains "webview" in any case wins; if none matches, the context is unchanged.
			this.sleep(10000);
			for (String window : androidDriver.getContextHandles()) {
				if (window.toLowerCase().contains("webview")) {
					androidDriver.context(window);
					break;
				}
			}
		} else if (this.PLATFORM.equals("ios")) {
			for (String window : iosDriver.getContextHandles()) {
				if (window.toLowerCase().contains("webview")) {
					iosDriver.context(window);
					// Each webview context is tried in turn, and the loop stops at the first one
					// the recursive check accepts. That check may itself move the driver to a
					// different context before returning true.
					if (this.recursiveWindowSwitch()) {
						break;
					}
				}
			}
		}

	}
	/**
	 * Switches to the native context
	 */
	public void switchToContentNative() {

		if (this.PLATFORM.equals("android")) {
			this.sleep(10000);
			for (String window : androidDriver.getContextHandles()) {
				if (window.toLowerCase().contains("native")) {
					androidDriver.context(window);
					break;
				}
			}
		} else if (this.PLATFORM.equals("ios")) {
			for (String window : iosDriver.getContextHandles()) {
				if (window.toLowerCase().contains("native")) {
					iosDriver.context(window);
					break;
				}
			}
		}

	}
	/**
	 * Recursively switches through the contexts looking for one that shows an HTML page
	 * @return true/false depending on outcome
	 */
	public boolean recursiveWindowSwitch() {
		
		String pageSource = null;
		
		if (this.PLATFORM.equals("android")) {
			pageSource = androidDriver.getPageSource();
		} else if (this.PLATFORM.equals("ios")) {
			pageSource = iosDriver.getPageSource();
		}
		
		// This is a substring heuristic: any page source containing both "html" and "div" counts
		// as an HTML page. PLATFORM must be "android" or "ios" here, otherwise pageSource stays
		// null.
		if (pageSource.contains("html") && pageSource.contains("div")) {
			return true;
		}
		// This flag limits recursion to one level. The outer call scans every context, and each
		// nested call only tests the context it was handed before returning. The finally block
		// clears the flag even when the driver throws, so the next scan starts fresh.
		if (switchingWindows) {
			return false;
		}
		
		switchingWindows = true;
		try {
			if (this.PLATFORM.equals("android")) {
				for (String window : androidDriver.getContextHandles()) {
					androidDriver.context(window);
					if (this.recursiveWindowSwitch()) {
						return true;
					}
				}
			} else if (this.PLATFORM.equals("ios")) {
				for (String window : iosDriver.getContextHandles()) {
					iosDriver.context(window);
					if (this.recursiveWindowSwitch()) {
						return true;
					}
				}
			}
		} finally {
			switchingWindows = false;
		}
		// On false, the driver is left in whichever context was tried last, not the one it started
		// in.
		return false;
	}

	/**
	 * The sleep method sleeps for a specific period of time given in a parameter
	 * 
	 * @param time (params) - this {@code long} variable is a measurement of how many
	 *         milliseconds the method should sleep for
	 */

	private void sleep(long time) {
		try {
			// An interrupt ends the pause early and is swallowed, so callers cannot tell a short
			// sleep from a full one.
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	/**
	 * This method is used to verify that an element can be seen by the Appium driver
	 * 
	 * and is visible for future use.
	 * 
	 * @param elementLocator (params)- locating the element on the device via XPath expression
	 * @param maxWaitSeconds (params) - the maximum number of seconds to wait before crashing the attempt to verify
	 * @return the {@code WebElement} type of an element
	 */

	public WebElement waitForElementVisible(String elementLocator, long maxWaitSeconds) {

		WebDriverWait wait = null;

		if (PLATFORM.equals("android")) {
			// The wait polls once every 1000 ms. If PLATFORM is neither "android" nor "ios", wait
			// stays null. A timeout surfaces as a TimeoutException from until.
			wait = new WebDriverWait(androidDriver, maxWaitSeconds, 1000);
		} else if (PLATFORM.equals("ios")) {
			wait = new WebDriverWait(iosDriver, maxWaitSeconds, 1000);
		}

		return wait.until(ExpectedConditions.visibilityOfElementLocated(By.xpath(elementLocator)));

	}
	
	
	/**
	 * This method is used to verify that an element can be seen by the Appium driver
	 * 
	 * and is visible for future use using a CSS selector.
	 * 
	 * @param elementLocator (params)- locating the element on the device via CSS selector
	 * @param maxWaitSeconds (params) - the maximum number of seconds to wait before crashing the attempt to verify
	 * @return the {@code WebElement} type of an element
	 */

	public WebElement waitForElementVisibleCSS(String elementLocator, long maxWaitSeconds) {

		WebDriverWait wait = null;

		if (PLATFORM.equals("android")) {
			wait = new WebDriverWait(androidDriver, maxWaitSeconds, 1000);
		} else if (PLATFORM.equals("ios")) {
			wait = new WebDriverWait(iosDriver, maxWaitSeconds, 1000);
		}

		return wait.until(ExpectedConditions.visibilityOfElementLocated(By.cssSelector(elementLocator)));

	}

	/**
	 * This method is used to verify that an element is not present in the current page 
	 * 
	 * @param elementLocator (params) - the element locator as an XPath expression
	 * @param maxWaitSeconds (params) - the maximum number of seconds to wait before crashing the attempt to verify
	 * @return returns either a {@code true} or a {@code false}
	 */
	
	public Boolean waitForElementNotPresent(String elementLocator, long maxWaitSeconds) {
		
		WebDriverWait wait = null;
		
		if (PLATFORM.equals("android")) {
			wait = new WebDriverWait(androidDriver, maxWaitSeconds, 1000);
		} else if (PLATFORM.equals("ios")) {
			wait = new WebDriverWait(iosDriver, maxWaitSeconds, 1000);
		}
		try {
			// invisibilityOfElementLocated also succeeds when the element is absent, so true means
			// absent or hidden. False is returned only after the full wait has elapsed.
			wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath(elementLocator)));
		} catch (Exception e) {
			System.out.println("Element " + elementLocator + " found. Waiting...");
			return false;
		}
		return true;
		
	}

	/**
	 * This method is used to verify that an element is present in the current page 
	 * 
	 * @param elementLocator (params) - the element locator as an XPath expression
	 * @param maxWaitSeconds (params) - the maximum number of seconds to wait before crashing the attempt to verify
	 * @return returns either a {@code true} or a {@code false}
	 */
	
	public Boolean waitForElementPresent(String elementLocator, long maxWaitSeconds) {
		
		WebDriverWait wait = null;
		
		if (PLATFORM.equals("android")) {
			wait = new WebDriverWait(androidDriver, maxWaitSeconds, 1000);
		} else if (PLATFORM.equals("ios")) {
			wait = new WebDriverWait(iosDriver, maxWaitSeconds, 1000);
		}
		try {
			// This checks presence in the DOM, not visibility.
			wait.until(ExpectedConditions.presenceOfElementLocated(By.xpath(elementLocator)));
		} catch (Exception e) {
			System.out.println("Element" +elementLocator + " not found");
			return false;
		}
		return true;
		
	}
	
	/**
	 * This method is used to verify that an element is present in the current page 
	 * 
	 * @param elementLocator (params) - the element locator as a CSS selector expression
	 * @param maxWaitSeconds (params) - the maximum number of seconds to wait before crashing the attempt to verify
	 * @return returns either a {@code true} or a {@code false}
	 */
	
	public Boolean waitForElementPresentByCSS(String elementLocator, long maxWaitSeconds) {
		
		WebDriverWait wait = null;
		
		if (PLATFORM.equals("android")) {
			wait = new WebDriverWait(androidDriver, maxWaitSeconds, 1000);
		} else if (PLATFORM.equals("ios")) {
			wait = new WebDriverWait(iosDriver, maxWaitSeconds, 1000);
		}
		try {
			wait.until(ExpectedConditions.presenceOfElementLocated(By.cssSelector(elementLocator)));
		} catch (Exception e) {
			System.out.println("Element" +elementLocator + " not found");
			return false;
		}
		return true;
		
	}

	/**
	 * The {@code waitForSeconds} method pauses the test for the given number of seconds
	 * 
	 * @param seconds (param) - the amount of time to wait in seconds
	 */
	
	public void waitForSeconds(long seconds) {
		// Example: 3 seconds becomes 3000 ms.
		this.sleep(TimeUnit.SECONDS.toMillis(seconds));
	}

	/**
	 * The parseConfig method reads the test configuration from the 'test.properties' file and the suite parameters
	 * 
	 * @param mobilePlatform (param) - the platform which Appium is expected to interact with (Possible values: iOS or Android)
	 * @param platformVersion (param) - the version of the platform which the tests are expected to run on (versions depend on the host OS of the virtual/local device)
	 * @param browser_url (param) - the URL of the Sales Connect website
	 * 
	 */
	
	private void parseConfig(String mobilePlatform, String platformVersion, String browser_url) {

		// open File
		try {
			Properties props = new Properties();
			// test.properties is resolved against the working directory. A missing file leads to
			// exit code 2 through the catch below.
			props.load(new FileInputStream(new File("test.properties")));

			// An empty file stops the run before any suite parameter is checked.
			if (props.size() == 0) {
				System.out.println("No properties were configured!!" + " You must configure some properties to be able to run the tests!!");
				System.exit(2);
			}
//			Setup Sales Connect URL
			if(browser_url != null && !browser_url.equals("")) {
				BROWSER_URL = browser_url;
			} else {
				System.out.println("'browser_url' property must be set to a valid value!! "
						+ "Please set this in you 'suite.xml' file!");
				System.exit(2);
			}

			if (mobilePlatform != null && !mobilePlatform.equals("")) {
				// PLATFORM is stored in lower case here. Every later equals("android") and
				// equals("ios") check in this class depends on that.
				PLATFORM = mobilePlatform.toLowerCase();
			} else {
				System.out.println("'mobilePlatform' property must be set to a valid value!! "
						+ "Please set this in you 'suite.xml' file!");
				System.exit(2);
			}

			if (platformVersion != null && !platformVersion.equals("")) {
				PLATFORM_VERSION = platformVersion;
			} else {
				System.out.println("'platformVersion' property can be set via 'suite.xml' file!!");
				// This is set to null rather than "" so setUp's Android branch leaves the
				// capability out. The iOS branch sends it regardless.
				PLATFORM_VERSION = null;
			}

			if (props.getProperty("appium.url", "").equals("")) {
				System.out.println("Using default value for Appium URL (localhost:4723) ");
			} else {
				APPIUM_URL = props.getProperty("appium.url");
			}
			// Only the exact value "false" disables reinstall. Any other value, including "False",
			// keeps the default true. The same rule applies to app.autolaunch.
			if (props.getProperty("app.reinstall", "").equals("false")) {
				System.out.println("APP.REINSTALL set to false, app will not reinstall and not reset during every test.");
				APP_REINSTALL = false;
			} else {
				APP_REINSTALL = true;
			}
			if (props.getProperty("app.autolaunch", "").equals("false")) {
				System.out.println("APP.AUTOLAUNCH set to false, app will not automatically launch.");
				APP_AUTOLAUNCH = false;
			} else {
				APP_AUTOLAUNCH = true;
			}

			if (props.getProperty("workspace.dir") != null && !props.getProperty("workspace.dir").equals("")) {
				WORKSPACE_DIR = props.getProperty("workspace.dir");
			} else {
				System.out.println("Please set the workspace.dir property in your test.properties file.");
				System.exit(2);
			}

			if (props.getProperty("automationName") != null && !props.getProperty("automationName").equals("")) {
				DEVICE = props.getProperty("automationName");			
			} else {
				System.out.println("Automation Name not set");
				DEVICE = null;
			}
			
			// Android requires an existing android.app.dir, both package and activity, and
			// deviceName. The first three exit with 3 and deviceName exits with 2.
			if (PLATFORM.equals("android")) {
				if (props.getProperty("android.app.dir") != null && !props.getProperty("android.app.dir").equals("")) {

					ANDROID_APP_DIR = props.getProperty("android.app.dir");

					if (!validateDirectory(ANDROID_APP_DIR)) {
						System.out.println("The directory provided ('" + ANDROID_APP_DIR
								+ "') does not appear to exist! Please check the directory entered is valid and exists!");
						System.exit(3);
					}

				} else {
					System.out.println("Property 'android.app.dir' hasn't been set. Please set a valid value. Please check your config");
					System.exit(3);
				}

				if (!props.getProperty("android.app.package", "").equals("")
						&& !props.getProperty("android.app.activity", "").equals("")) {
					ANDROID_APP_PACKAGE = props.getProperty("android.app.package");
					ANDROID_APP_ACTIVITY = props.getProperty("android.app.activity");
				} else {
					System.out.println("Android app package and/or activity hasn't been set correctly. Please check your config.");
					System.exit(3);
				}

				if (props.getProperty("deviceName") != null && !props.getProperty("deviceName").equals("")) {
					ANDROID_DEVICE_NAME = props.getProperty("deviceName");
				} else {
					System.out.println("Please set the deviceName property in your test.properties file. Check your config.");
					System.exit(2);
				}
			}
			if (PLATFORM.equals("ios")) {
				
				// This may be null; it is either overwritten below or the run exits.
				IOS_APP_BUNDLEID = props.getProperty("ios.app.bundleid");
				System.out.println(props.getProperty("ios.app.bundleid"));
				
				if ((props.getProperty("ios.app.bundleid") != null)
						&& !(props.getProperty("ios.app.bundleid").equals(""))) {
				 System.out.println(props.getProperty("ios.app.bundleid"));
					IOS_APP_BUNDLEID = props.getProperty("ios.app.bundleid");
				} else {
					System.out.println("iOS bundleid (package) hasn't been set correctly. " + "Please check your config for ios.app.bundleid.");
					System.exit(3);
				}

				if (props.getProperty("ios.app.dir", "").equals("")) {
					System.out.println("IOS Property 'ios.app.dir' hasn't been set. " + "Please check your config.");
					System.exit(3);
				} else {
					IOS_APP_DIR = props.getProperty("ios.app.dir");
					if (!validateDirectory(IOS_APP_DIR)) {
						System.out.println("The directory provided ('" + IOS_APP_DIR
								+ "') does not appear to exist! Please check the directory entered is valid and exists!");
						System.exit(3);
					}
				}

				if (PLATFORM.toLowerCase().equals("ios")) {
					IOS_APP = props.getProperty("ios.app.name");
				}

				if (props.getProperty("ios.device.name") != null
						&& !props.getProperty("ios.device.name").equals("")) {
					IOS_DEVICE_NAME = props.getProperty("ios.device.name");
				} else {
					// Without ios.device.name, a default device name is used.
					IOS_DEVICE_NAME = "iPhone Simulator";
				}

				if (props.getProperty("ios.device.udid") != null
						&& !props.getProperty("ios.device.udid").equals("")) {
					IOS_DEVICE_UDID = props.getProperty("ios.device.udid");
				} else {
					// This default is the value setUp uses to choose the simulator path.
					IOS_DEVICE_UDID = "iPhone Simulator";
				}

				// When unset, IOS_LAUNCH_TIMEOUT stays "" and is still sent as the launchTimeout
				// capability.
				if (!props.getProperty("ios.launch.timeout", "").equals("")) {
					IOS_LAUNCH_TIMEOUT = props.getProperty("ios.launch.timeout");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(2);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(2);
		}
	}
	
	 /**
	  * Entries accumulate in the instance map, so keys from earlier calls remain and matching keys
	  * are overwritten. A file with no entries yields null rather than an empty map.
	  */
	 public HashMap<String,String> getPropertiesFileAsMap() throws FileNotFoundException, IOException{
	    	
	        Properties props = new Properties();
	        props.load(new FileInputStream("test.properties"));
	        
	        for (String str : props.stringPropertyNames()) {
	           properties.put(str, props.getProperty(str));
	        }
	        
	        return properties.isEmpty() ? null : properties;
	        
	    }
	
	/**
	 * Prior to the tests running, the driver checks that the directory provided (for location of the application files) is an actual directory on the filesystem
	 * 
	 * @param directory (params) - the directory provided by the test configuration file (important - if config file is wrong, it will crash!)
	 * @return boolean (true/false if the directory provided is right or wrong)
	 */
	
	private boolean validateDirectory(String directory) {

		File dir = new File(directory);

		// Returns false both for missing paths and for paths that name a regular file.
		if (dir.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the given file as the single entry of a zip archive.
	 * 
	 * @param zip	- the File (zip file) used by the Appium Driver for installing the app on the desired local/virtual device
	 * @param file	- the File (actual application data) used by the Appium Driver for installing the app on the desired local/virtual device
	 * @throws IOException 
	 */
	
	private static void zipIt(File zip, File file) throws IOException {
		ZipOutputStream zos = null;
		try {
			String name = file.getName();

			zos = new ZipOutputStream(new FileOutputStream(zip));
			ZipEntry entry = new ZipEntry(name);
			zos.putNextEntry(entry);

			FileInputStream fis = null;

			try {

				fis = new FileInputStream(file);
				byte[] byteBuffer = new byte[1024];
				int bytesRead = -1;
				while ((bytesRead = fis.read(byteBuffer)) != -1) {
					zos.write(byteBuffer, 0, bytesRead);
				}
				zos.flush();
			} finally {
				// If the source cannot be opened, fis is still null. The NullPointerException from
				// closing it is swallowed and the original IOException propagates to the caller.
				try {
					fis.close();
				} catch (Exception e) {
				}
			}

			zos.closeEntry();
			zos.flush();

		} finally {
			try {
				zos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Android apps can be distributed as a .apk file
	 * 
	 * iOS apps can be distributed as a .ipa file or .app file
	 * 
	 * This method checks for files within the same directory with that extension (.apk, .app or .ipa) and zips the one found
	 * 
	 * @param appPath (params) - the directory to be checked for application files
	 * @return the application file path on Android, otherwise the path of the compressed application
	 */
	
	private String compressApp(File appPath) {
		// If several files match, the last name in list order wins, and File.list gives no
		// guaranteed order. With no match, appFile stays "", so the zip path becomes "<dir>/.zip"
		// and the source "file" is the directory itself.
		String appFile = "";
		if (appPath.isDirectory()) {
			for (String f : appPath.list()) {
				if (f.endsWith(".apk") || f.endsWith(".app") || f.endsWith(".ipa")) {
					appFile = f;
				}
			}
		}
		// Example: directory /apps holding MyApp.apk gives zip /apps/MyApp.apk.zip and file
		// /apps/MyApp.apk.
		File zip = new File(appPath.getPath() + File.separator+ appFile + ".zip");
		File file = new File(appPath.getPath() + File.separator + appFile);
		try {
			zipIt(zip, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On Android the plain app file path is returned, even though a zip was written beside it.
		// Other platforms get the zip path.
		return this.PLATFORM.equals("android")? appPath.getPath() + File.separator + appFile : zip.getPath();
	}

	/**
	 * There are scenarios where the screen is not scrolled far enough to be able to see the next element on the screen
	 * 
	 * This loop will continue for a specified number of times (15 on Android, 20 on iOS) and try and see if the next element exists, before giving up and returning false
	 * 
	 * @param nextElementLocator
	 */
	
	public boolean scrollToNextElement(WebElement curElement, String nextElementLocator) {

		TouchActions touch = null;
		JavascriptExecutor js = null;
		int ax = 0;
		int ay = 0;
		int sy=0;

		if (PLATFORM.equals("android")) {
			touch = new TouchActions(androidDriver.getKeyboard(), new RemoteTouchScreen(androidDriver.getExecuteMethod()));
			ax = androidDriver.manage().window().getSize().getWidth();
			ay = androidDriver.manage().window().getSize().getHeight();
			js = androidDriver;
		} else if (this.PLATFORM.equals("ios")) {
			touch = new TouchActions(iosDriver.getKeyboard(), new RemoteTouchScreen(iosDriver.getExecuteMethod()));
			ax = iosDriver.manage().window().getSize().getWidth();
			ay = iosDriver.manage().window().getSize().getHeight();
			js = iosDriver;
		}

		
		// executeScript returns JavaScript integers as Long, which is why the cast is needed.
		Long virtX = (Long) js.executeScript("return window.innerWidth");
		Long virtY = (Long) js.executeScript("return window.innerHeight");

		int vx = virtX.intValue();
		int vy = virtY.intValue();
		int x = 0;
		int y = 0;
		
		// The centre of the JavaScript viewport is used only when the device window is larger in
		// both dimensions; otherwise the window centre is used. Example: window 1080x1920 with
		// viewport 360x640 gives x=180, y=320.
		if (ax > vx && ay > vy) {
			x = (vx / 2);
			y = (vy / 2);
		} else {
			x = (ax / 2);
			y = (ay / 2);
		}

		if (PLATFORM.equals("android")) {
			int maxScroll = 15;
			for(int i=0;i<maxScroll;i++ ) {
				try {
					// This drags from the centre up to y=0 (sy), which moves the page content
					// upward to reveal what lies below. Each try takes about 2.3 s of pauses.
					touch.down(x, y).perform();
					touch.move(x, sy).perform();
					this.sleep(800);
					touch.up(x, sy).perform();
					this.sleep(1500);
					
					// An empty or null locator means scroll once and stop, and the method then
					// returns false. A failed lookup throws, is logged, and the loop tries again,
					// up to 15 swipes.
					if(nextElementLocator!= null && !nextElementLocator.equals("")) {
						WebElement nextElement = androidDriver.findElement(By.xpath(nextElementLocator));
						if(nextElement.isDisplayed()) { 
							return true;
						}
					} else {
						break;
					}
				} catch (Exception e) {
					System.out.println("Exception thrown:: " + e.getMessage());
				}
			}
		} else {
			int ix = 0;
			int iy = 0;
			if(curElement == null) {
				ix = x;
				iy = y;
			} else {
				// Swipes start at the current element's on-screen location when one is given, else
				// at the centre computed above. Each swipe moves 150 px upward over 750 ms.
				ix = curElement.getLocation().getX();
				iy = curElement.getLocation().getY();
			}
			for (int i = 0; i < 20; i++) {
				this.sleep(1000);
				try {
					// The keyboard is blurred before and after each swipe so it cannot cover the
					// target or absorb the gesture.
					this.hideKeyboard();
					this.sleep(500);
					iosDriver.swipe(ix, iy, ix, iy - 150, 750);
					this.sleep(500);
					this.hideKeyboard();
					
					if(nextElementLocator!= null && !nextElementLocator.equals("")) {
						WebElement nextElement = iosDriver.findElement(By.xpath(nextElementLocator));
						if(nextElement.isDisplayed()) {
							return true ;
						}
					} else {
						break;
					}
				} catch (Exception e) {
					continue;
				}
			}
		}
		return false;
	}

	/**
	 * The bread and butter of mobile testing is the ability to send text input and keyboard input to an app
	 * 
	 * Unfortunately, the attention of the keyboard has to be 'blurred' (the focus removed from it) before any more interaction with the device (clicks for example) can be done on the page
	 * 
	 * These actions are done by the use of a blur function in the HTML page, which can be activated by JavaScript
	 * 
	 */
	
	public void hideKeyboard() {

		// This runs page JavaScript, so the driver must be in a webview context where document
		// exists.
		if (PLATFORM.equals("android")) {
			JavascriptExecutor js = androidDriver;
			js.executeScript("document.activeElement.blur()");
		} else if (PLATFORM.equals("ios")) {
			JavascriptExecutor js = iosDriver;
			js.executeScript("document.activeElement.blur()");
		}
	}

	/**
	 * If there is a need to scroll up the page back up to a parent element, the driver needs to detect if it can be displayed for it to proceed with the tests
	 * 
	 * This loop will continue for a specified number of times (15 on Android, 20 on iOS) and try and see if the previous element exists, before giving up and returning false
	 * 
	 * @param prevElementLocator (params) - the element to scroll up to (the element needs to of been previously loaded in the viewport)
	 * @return returns either a {@code true} or a {@code false}
	 */
	
	public boolean scrollToPreviousElement(WebElement currElement, String prevElementLocator) {
		TouchActions touch = null;
		JavascriptExecutor js = null;
		int ax = 0;
		int ay = 0;
		int sy = 0;

		if (PLATFORM.equals("android")) {
			touch = new TouchActions(androidDriver.getKeyboard(), new RemoteTouchScreen(androidDriver.getExecuteMethod()));
			ax = androidDriver.manage().window().getSize().getWidth();
			ay = androidDriver.manage().window().getSize().getHeight();
			js = androidDriver;
		} else if (PLATFORM.equals("ios")) {
			touch = new TouchActions(iosDriver.getKeyboard(), new RemoteTouchScreen(iosDriver.getExecuteMethod()));
			ax = iosDriver.manage().window().getSize().getWidth();
			ay = iosDriver.manage().window().getSize().getHeight();
			js = iosDriver;
		}

		Long virtX = (Long) js.executeScript("return window.innerWidth");
		Long virtY = (Long) js.executeScript("return window.innerHeight");
		int vx = virtX.intValue();
		int vy = virtY.intValue();
		int x = 0;
		int y = 0;

		if (ax > vx && ay > vy) {
			x = (vx / 2);
			y = (vy / 2);
		} else {
			x = (ax / 2);
			y = (ay / 2);
		}

		if (PLATFORM.toLowerCase().equals("android")) {
			
								  
			int maxScroll = 15;
			for(int i=0;i<maxScroll;i++ ) {
				try {
					// This is the reverse of scrollToNextElement: it drags from y=0 down to the
					// centre, moving content downward to reveal what lies above.
					touch.down(x, sy).perform();
					touch.move(x, y).perform();
					this.sleep(800);
					touch.up(x, y).perform();
					this.sleep(1500);
					
					if(prevElementLocator!= null && !prevElementLocator.equals("")) {
						WebElement prevElement = androidDriver.findElement(By.xpath(prevElementLocator));
						if(prevElement.isDisplayed()) { 
							return true;
						}
					} else {
						break;
					}
				} catch (Exception e) {
					System.out.println("Exception thrown:: " + e.getMessage());
				}
			}
		} else {
			int ix = 0;
			int iy = 0;
			
			if(currElement == null) {
				ix = x;
				iy = y;
			} else {
				ix = currElement.getLocation().getX();
				iy = currElement.getLocation().getY();
			}
			
			for (int i = 0; i < 20; i++) {
				this.sleep(1000);
				try {
					this.hideKeyboard();
					this.sleep(500);
					// The swipe moves 150 px downward from the start point, mirroring the upward
					// swipe in scrollToNextElement.
					iosDriver.swipe(ix, iy, ix, iy + 150, 750);
					this.sleep(500);
					this.hideKeyboard();
					if(prevElementLocator!= null && !prevElementLocator.equals("")) {
						WebElement prevElement = iosDriver.findElement(By.xpath(prevElementLocator));
						if(prevElement.isDisplayed()) {
							return true ;
						}
					} else {
						break;
					}
				} catch (Exception e) {
					continue;
				}
			}
		}
		
		return false;
	}

	/**
	 * Certain actions on Android apps can trigger an alert overlay that must be dismissed by the user
	 * 
	 * @param alertTitle (params) - the title of the alert
	 * @param alertText (params) - the content of the alert (explanation of what the alert is for)
	 * @param buttonText (params) - the text on the button (OK or Cancel)
	 */
	
	public void dismissAlert(String alertTitle, String alertText, String buttonText) {
		if (PLATFORM.equals("android")) {
			
			System.out.println("Number of windows Found:: " + androidDriver.getWindowHandles().size());
			
			this.switchToContentNative();

			WebElement e = null;
			
			int counter = 0;
			int antiInfinity = 10;
			
			while (e == null) {
				
				this.sleep(1000);
				
				try {
					e = androidDriver.findElement(By.linkText(buttonText));
				} catch (Exception f) {
				}
				
				// The limit is reached on the eleventh pass, so the button is polled about 11
				// times at 1 s intervals before the test fails.
				if (counter == antiInfinity && e == null) {
					Assert.fail("Element with linkText: '" + buttonText + "' hasn't been found.");
				}
				
				counter++;
			}
			
			Assert.assertTrue(e.isDisplayed());
			Assert.assertTrue(e.isEnabled());
			
			Assert.assertTrue(androidDriver.findElement(By.linkText(alertTitle)).isDisplayed());
			Assert.assertTrue(androidDriver.findElement(By.linkText(alertText)).isDisplayed());

			e.click();

			this.sleep(2000);
			
			// This returns to the webview afterwards. On Android that adds the 10 s pause in
			// switchToContentHybrid on top of the 2 s sleeps.
			this.switchToContentHybrid();
			
			this.sleep(2000);

		} else {

			Alert alert = iosDriver.switchTo().alert();

			// The native alert must contain both the title and the text as substrings of its
			// message. It is then accepted with the default button.
			Assert.assertTrue(alert.getText().contains(alertTitle));
			Assert.assertTrue(alert.getText().contains(alertText));

			alert.accept();

			this.sleep(1500);

		}
	}

	/**
	 * This method executeJS casts the type of the app being used to interact with the app through JSExecutor
	 * 
	 * The JavaScript expression is then passed to the window document so that it can be detected and parsed
	 * 
	 * @param jsScript (params) - the JavaScript code in the format of a {@code String}
	 */
	
	public void executeJS(String jsScript) {
		if (this.PLATFORM.equals("android")) {
			androidDriver.executeScript(jsScript);
		} else if (this.PLATFORM.equals("ios")) {
			iosDriver.executeScript(jsScript);
		}
	}

	public void clear() {
		// This fires touchend on every element with class icon-remove-sign and needs jQuery on the
		// page.
		this.executeJS("return $('.icon-remove-sign').trigger('touchend');");
	}

	public void clear(String cssSelector) {
		this.waitForElementVisibleCSS(cssSelector, 30);

		if (this.PLATFORM.equals("android")) {
			new WebDriverWait(androidDriver, 30)
					.until(ExpectedConditions.elementToBeClickable(By.cssSelector(cssSelector)));
			androidDriver.findElement(By.cssSelector(cssSelector)).click();
			androidDriver.executeScript("return $('.icon-remove-sign').trigger('touchend');");
		} else if (this.PLATFORM.equals("ios")) {
			new WebDriverWait(iosDriver, 30).until(ExpectedConditions.elementToBeClickable(By.cssSelector(cssSelector)));
			iosDriver.findElement(By.cssSelector(cssSelector)).click();
			iosDriver.executeScript("return $('.icon-remove-sign').trigger('touchend');");
		}
	}

	public void click(String Selector) {
		// The wait limits stack up: up to 120 s for visibility, 40 s for clickability, then 12 s
		// each for the overlay and mask.
		this.waitForElementVisible(Selector, 120);
				
		if (this.PLATFORM.equals("android")) {
			WebDriverWait wait = new WebDriverWait(androidDriver, 40);
			wait.until(ExpectedConditions.elementToBeClickable(By.xpath(Selector)));
			
			// Failed overlay and mask waits only return false. The click still goes ahead
			// afterwards, so these waits delay the click but never block it.
			this.waitForElementNotPresent(SALESCONNECT_OVERLAY, 12);
			this.waitForElementNotPresent(SALESCONNECT_MASK, 12);
				
			androidDriver.findElement(By.xpath(Selector)).click();
		} else if (this.PLATFORM.equals("ios")) {
			WebDriverWait wait = new WebDriverWait(iosDriver, 40);
			wait.until(ExpectedConditions.elementToBeClickable(By.xpath(Selector)));
			
			this.waitForElementNotPresent(SALESCONNECT_OVERLAY, 12);
			this.waitForElementNotPresent(SALESCONNECT_MASK, 12);
			
			iosDriver.findElement(By.xpath(Selector)).click();
		}
	}

	public void clickByCSS(String cssSelector) {
		this.waitForElementVisibleCSS(cssSelector, 30);
		if (this.PLATFORM.equals("android")) {
			WebDriverWait wait = new WebDriverWait(androidDriver, 40);
			wait.until(ExpectedConditions.elementToBeClickable(By.cssSelector(cssSelector)));			
			
			this.waitForElementNotPresent(SALESCONNECT_OVERLAY, 12);
			this.waitForElementNotPresent(SALESCONNECT_MASK, 12);
			
			androidDriver.findElement(By.cssSelector(cssSelector)).click();
		} else if (this.PLATFORM.equals("ios")) {
			WebDriverWait wait = new WebDriverWait(iosDriver, 40);
			wait.until(ExpectedConditions.elementToBeClickable(By.cssSelector(cssSelector)));
			
			// On iOS this method waits only 7 s each for the overlay and mask, against 12 s
			// elsewhere.
			this.waitForElementNotPresent(SALESCONNECT_OVERLAY, 7);
			this.waitForElementNotPresent(SALESCONNECT_MASK, 7);
			
			iosDriver.findElement(By.cssSelector(cssSelector)).click();
		}
	}

	public void clickByJS(String cssSelector) {
		this.waitForElementPresentByCSS(cssSelector, 60);
		
		this.waitForElementNotPresent(SALESCONNECT_OVERLAY, 12);
		this.waitForElementNotPresent(SALESCONNECT_MASK, 12);
		
		// The selector is placed inside a single-quoted JavaScript string, so it must not contain
		// a single quote. The page must provide jQuery as $.
		this.executeJS("return $('" + cssSelector + "').click(); ");
	}

	public void doubleClick(String Selector) {
		this.waitForElementVisible(Selector, 30);

		if (this.PLATFORM.equals("android")) {
			Actions touch = new Actions(androidDriver);
			touch.doubleClick(androidDriver.findElement(By.xpath(Selector))).perform();
		} else if (this.PLATFORM.equals("ios")) {
			Actions touch = new Actions(iosDriver);
			touch.doubleClick(iosDriver.findElement(By.xpath(Selector))).perform();
		}
	}

	public void doubleTap(String Selector) {
		this.waitForElementVisible(Selector, 30);

		if (this.PLATFORM.equals("android")) {
			TouchActions touch = new TouchActions(androidDriver.getKeyboard(), new RemoteTouchScreen(androidDriver.getExecuteMethod()));
			touch.doubleTap(androidDriver.findElement(By.xpath(Selector))).perform();
		} else if (this.PLATFORM.equals("ios")) {
			TouchActions touch = new TouchActions(iosDriver.getKeyboard(), new RemoteTouchScreen(iosDriver.getExecuteMethod()));
			touch.doubleTap(iosDriver.findElement(By.xpath(Selector))).perform();
		}
	}

	public void type(String Selector, String text) {
		this.waitForElementVisible(Selector, 30);

		if (this.PLATFORM.equals("android")) {
			androidDriver.findElement(By.xpath(Selector)).sendKeys(text);
		} else if (this.PLATFORM.equals("ios")) {
			iosDriver.findElement(By.xpath(Selector)).sendKeys(text);
			// After sendKeys on iOS, a jQuery change event is fired on the same element; the
			// Android branch does not do this.
			iosDriver.executeScript("return $(arguments[0]).trigger(\"change\");", iosDriver.findElement(By.xpath(Selector)));
		}
	}
	
	public void typeByCSS(String cssSelector, String text) {
		this.waitForElementVisibleCSS(cssSelector, 30);

		if (this.PLATFORM.equals("android")) {
			androidDriver.findElement(By.cssSelector(cssSelector)).sendKeys(text);
		} else if (this.PLATFORM.equals("ios")) {
			iosDriver.findElement(By.cssSelector(cssSelector)).sendKeys(text);
			// The same single-quote rule applies to this selector. The change event lets jQuery
			// handlers on the page see the typed value on iOS.
			iosDriver.executeScript("return $('" + cssSelector + "').trigger(\"change\");");
		}
	}

	public void type(String Selector, Keys key) {
		this.waitForElementVisible(Selector, 30);

		if (this.PLATFORM.equals("android")) {
			androidDriver.findElement(By.xpath(Selector)).sendKeys(key);
		} else if (this.PLATFORM.equals("ios")) {
			iosDriver.findElement(By.xpath(Selector)).sendKeys(key);
		}
	}

	public void select(String Selector, String option) {
		this.waitForElementVisible(Selector, 30);

		if (this.PLATFORM.equals("android")) {
			Select select = new Select(androidDriver.findElement(By.xpath(Selector)));
			select.selectByVisibleText(option);
		} else if (this.PLATFORM.equals("ios")) {
			Select select = new Select(iosDriver.findElement(By.xpath(Selector)));
			select.selectByVisibleText(option);
		}
	}

	public String getText(String selector) {
		this.waitForElementVisible(selector, 30);

		String gotText = null;

		if (this.PLATFORM.equals("android")) {
			gotText = androidDriver.findElement(By.xpath(selector)).getText();
		} else if (this.PLATFORM.equals("ios")) {
			gotText = iosDriver.findElement(By.xpath(selector)).getText();
		}

		return gotText;
	}

	public Boolean isPresent(String selector) {

		// This uses a fixed 10 s wait; the overload below takes the limit as a parameter.
		if (this.waitForElementPresent(selector, 10)) {
			return true;
		} else {
			return false;
		}

	}
	
	public Boolean isPresentByCSS(String cssSelector) {
		
		if(this.waitForElementPresentByCSS(cssSelector, 10)) {
			return true;
		} else { 
			return false;
		}
	}

	public Boolean isPresent(String selector, long waitForSeconds) {

		if (this.waitForElementPresent(selector, waitForSeconds)) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * A loading icon will take up space in the viewport of the document (while loading) and
	 * 
	 * may block a click on an element that we wanted to click. This method waits while the
	 * 
	 * loading icon, found by partial link text, is displayed.
	 * 
	 * @param progressIndicatorLocator (params) - partial link text of the progress loading wheel
	 */
	
	public void progressIndicatorActive(String progressIndicatorLocator) {

		try {
			// This loop has no time limit. It returns only when the indicator is found hidden, or
			// when a lookup throws, which includes the indicator not being found at all.
			while (true) {
				WebElement progInd = null;
				if (this.PLATFORM.equals("android")) {
					progInd = androidDriver.findElement(By.partialLinkText(progressIndicatorLocator));
				} else if (this.PLATFORM.equals("ios")) {
					progInd = iosDriver.findElement(By.partialLinkText(progressIndicatorLocator));
				}

				if (progInd.isDisplayed()) {
					sleep(1000);
				} else {
					break;
				}
			}
		} catch(Exception e) {
			System.out.println("Progress Indicator was not found.. Dismissing error.. :: " + e.getLocalizedMessage());
		}

	}
}
