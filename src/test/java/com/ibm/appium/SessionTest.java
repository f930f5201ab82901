/*
 * Checks the sessions TestBase opens on the Appium server: the capabilities setUp requests for
 * each platform, and that setUp and tearDown end the previous session. Whether a session is still
 * alive is probed over plain HTTP outside the driver.
 */
package com.ibm.appium;

import io.appium.java_client.AppiumDriver;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.openqa.selenium.Capabilities;
import org.testng.Assert;
import org.testng.annotations.Test;

public class SessionTest extends TestBase {

	private AppiumDriver driver() {
		return PLATFORM.equals("android") ? androidDriver : iosDriver;
	}

	/** The HTTP status of a command in the session on the Appium server: 200 while it lives */
	private int sessionStatus(String sessionId) throws Exception {
		// APPIUM_URL must end with a slash, or "session" runs into its path; getResponseCode
		// returns an error status such as 500 rather than throwing.
		URL context = new URL(APPIUM_URL + "session/" + sessionId + "/context");
		return ((HttpURLConnection) context.openConnection()).getResponseCode();
	}

	@Test
	public void setUpStartsTheAppSession() {
		Capabilities caps = driver().getCapabilities();
		Assert.assertEquals(caps.getCapability("platformVersion"), PLATFORM_VERSION);
		if (PLATFORM.equals("android")) {
			Assert.assertEquals(caps.getCapability("app"), "apps/android/HybridApp.apk");
			// The test expects a file with an added .zip extension to sit beside the apk.
			Assert.assertTrue(new File("apps/android/HybridApp.apk.zip").isFile());
			Assert.assertEquals(caps.getCapability("appPackage"), ANDROID_APP_PACKAGE);
			Assert.assertEquals(caps.getCapability("appActivity"), ANDROID_APP_ACTIVITY);
			Assert.assertEquals(caps.getCapability("deviceName"), ANDROID_DEVICE_NAME);
			Assert.assertEquals(caps.getCapability("automationName"), DEVICE);
			Assert.assertEquals(caps.getCapability("fullReset"), false);
			Assert.assertEquals(caps.getCapability("noReset"), true);
		} else {
			Assert.assertEquals(caps.getCapability("app"), IOS_APP);
			Assert.assertEquals(caps.getCapability("browserName"), "iOS");
			Assert.assertNull(caps.getCapability("udid"));

			// a udid runs the installed app on that device
			IOS_DEVICE_UDID = "0123456789abcdef";
			setUp();
			// Restored right after setUp so that later sessions use the simulator again; the caps
			// below come from the session just created with the udid.
			IOS_DEVICE_UDID = "iPhone Simulator";
			caps = driver().getCapabilities();
			Assert.assertEquals(caps.getCapability("bundleId"), IOS_APP_BUNDLEID);
			Assert.assertEquals(caps.getCapability("udid"), "0123456789abcdef");
			Assert.assertNull(caps.getCapability("app"));
		}
	}

	@Test
	public void sessionsEndOnTheServer() throws Exception {
		String leftOver = driver().getSessionId().toString();
		Assert.assertEquals(sessionStatus(leftOver), 200);
		setUp();
		// A second setUp must end the session it replaces on the server.
		Assert.assertEquals(sessionStatus(leftOver), 500);

		String session = driver().getSessionId().toString();
		Assert.assertEquals(sessionStatus(session), 200);
		tearDown();
		Assert.assertEquals(sessionStatus(session), 500);
	}
}
