/*
 * Checks that TestBase's settings match the suite parameters and test.properties, and that bad
 * settings end configuration with a set exit code. A bad setting exits the JVM, so runConfig
 * writes the properties into a fresh temporary folder and runs main there in a child java process,
 * returning its exit status. The test expects 2 for an empty file or an empty browser URL, 3 for
 * an unusable app setting, and 0 when every required setting is usable.
 */
package com.ibm.appium;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.testng.Assert;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

public class ConfigTest extends TestBase {

	/** Runs config in a JVM of its own, since a bad setting exits: args are the suite parameters */
	public static void main(String[] args) {
		// runConfig passes the platform, an empty second argument and the browser URL.
		new ConfigTest().config(args[0], args[1], args[2]);
	}

	@Test
	@Parameters({ "mobile_platform", "browser_url" })
	public void configReadsTheSuiteAndTestProperties(String mobilePlatform, String browserUrl) throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("test.properties"));

		// PLATFORM is expected in lower case, whatever the case of the suite parameter.
		Assert.assertEquals(PLATFORM, mobilePlatform.toLowerCase());
		Assert.assertEquals(BROWSER_URL, browserUrl);
		Assert.assertEquals(APPIUM_URL, props.getProperty("appium.url"));
		Assert.assertEquals(WORKSPACE_DIR, props.getProperty("workspace.dir"));
		Assert.assertEquals(DEVICE, props.getProperty("automationName"));
		Assert.assertEquals(APP_REINSTALL, Boolean.parseBoolean(props.getProperty("app.reinstall")));
		Assert.assertEquals(APP_AUTOLAUNCH, Boolean.parseBoolean(props.getProperty("app.autolaunch")));
		// Any platform but "android" is checked against the iOS keys; the udid is expected to be a
		// fixed value, not one read from the file.
		if (PLATFORM.equals("android")) {
			Assert.assertEquals(ANDROID_APP_DIR, props.getProperty("android.app.dir"));
			Assert.assertEquals(ANDROID_APP_PACKAGE, props.getProperty("android.app.package"));
			Assert.assertEquals(ANDROID_APP_ACTIVITY, props.getProperty("android.app.activity"));
			Assert.assertEquals(ANDROID_DEVICE_NAME, props.getProperty("deviceName"));
		} else {
			Assert.assertEquals(IOS_APP_BUNDLEID, props.getProperty("ios.app.bundleid"));
			Assert.assertEquals(IOS_APP_DIR, props.getProperty("ios.app.dir"));
			Assert.assertEquals(IOS_APP, props.getProperty("ios.app.name"));
			Assert.assertEquals(IOS_DEVICE_NAME, props.getProperty("ios.device.name"));
			Assert.assertEquals(IOS_DEVICE_UDID, "iPhone Simulator");
			Assert.assertEquals(IOS_LAUNCH_TIMEOUT, props.getProperty("ios.launch.timeout"));
		}
	}

	@Test
	public void readsTestPropertiesAsAMap() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("test.properties"));
		// Map equality compares entries, so this passes only if the map holds exactly the file's
		// key/value pairs.
		Assert.assertEquals(this.getPropertiesFileAsMap(), props);
	}

	@Test
	public void badSettingsExitWithTheirCode() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("test.properties"));
		props.setProperty("android.app.dir", "no/such/folder");

		// With both the file and the URL present, the nonexistent android.app.dir set above is
		// what gives 3.
		Assert.assertEquals(runConfig("Android", new Properties(), "http://localhost/"), 2);
		Assert.assertEquals(runConfig("Android", props, ""), 2);
		Assert.assertEquals(runConfig("Android", props, "http://localhost/"), 3);

		// settings with a default may be left out; the others exit
		for (String key : new String[] { "appium.url", "app.reinstall", "app.autolaunch", "ios.launch.timeout" }) {
			props.remove(key);
		}
		// These are absolute because the child runs in the temporary folder, and a relative path
		// would resolve against that folder.
		props.setProperty("android.app.dir", new File("apps/android").getAbsolutePath());
		props.setProperty("ios.app.dir", new File("apps/ios").getAbsolutePath());
		Assert.assertEquals(runConfig("Android", props, "http://localhost/"), 0);
		Assert.assertEquals(runConfig("iOS", props, "http://localhost/"), 0);
		props.remove("android.app.package");
		props.remove("ios.app.dir");
		// Removing one required key for each platform must give 3 again on both.
		Assert.assertEquals(runConfig("Android", props, "http://localhost/"), 3);
		Assert.assertEquals(runConfig("iOS", props, "http://localhost/"), 3);
	}

	private int runConfig(String platform, Properties props, String browserUrl) throws Exception {
		File dir = Files.createTempDirectory("config").toFile();
		props.store(new FileOutputStream(new File(dir, "test.properties")), null);
		// The working directory makes the child's test.properties the file just written, and
		// inheritIO puts the child's output in the test log.
		Process config = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ConfigTest.class.getName(), platform, "", browserUrl)
				.directory(dir).inheritIO().start();
		return config.waitFor();
	}
}
