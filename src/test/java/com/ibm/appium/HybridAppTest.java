/*
 * Exercises the TestBase page helpers against the hybrid app's start page and checks each helper
 * by its effect on the DOM or on the driver's state. Every test but waitForSecondsPausesTheTest
 * first switches to the webview context. driver() picks whichever driver the base class holds for
 * the configured platform, so the same tests run on Android or iOS. Timed tests compare
 * System.currentTimeMillis before and after a call to prove that the call waited.
 */
package com.ibm.appium;

import io.appium.java_client.AppiumDriver;

import org.openqa.selenium.By;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.TimeoutException;
import org.testng.Assert;
import org.testng.annotations.Test;

public class HybridAppTest extends TestBase {

	/**
	 * Any PLATFORM other than "android" selects iosDriver.
	 */
	private AppiumDriver driver() {
		return PLATFORM.equals("android") ? androidDriver : iosDriver;
	}

	private String value(String cssSelector) {
		return driver().findElement(By.cssSelector(cssSelector)).getAttribute("value");
	}

	@Test
	public void switchesBetweenWebviewAndNative() {
		this.switchToContentHybrid();
		Assert.assertEquals(driver().getContext(), "WEBVIEW_1");
		Assert.assertTrue(driver().getPageSource().contains("Hybrid App"));

		this.switchToContentNative();
		Assert.assertEquals(driver().getContext(), "NATIVE_APP");
		Assert.assertFalse(driver().getPageSource().contains("Hybrid App"));

		// recursiveWindowSwitch is expected to return true and leave the driver in WEBVIEW_1 while
		// the page has content, and to return false once the script below has emptied the body.
		Assert.assertTrue(this.recursiveWindowSwitch());
		Assert.assertEquals(driver().getContext(), "WEBVIEW_1");
		this.executeJS("document.body.innerHTML = '';");
		Assert.assertFalse(this.recursiveWindowSwitch());
	}

	@Test
	public void waitsForElements() {
		this.switchToContentHybrid();
		Assert.assertEquals(this.waitForElementVisible("//div[@id='twice']", 5).getText(), "Double me");
		Assert.assertEquals(this.waitForElementVisibleCSS("#twice", 5).getText(), "Double me");
		Assert.assertTrue(this.waitForElementPresent("//div[@id='hidden']", 5));
		Assert.assertTrue(this.waitForElementPresentByCSS("#hidden", 5));
		Assert.assertTrue(this.isPresent("//div[@id='hidden']"));
		Assert.assertTrue(this.isPresentByCSS("#hidden"));
		// The hidden div is still in the DOM, since isPresent just found it, yet this must return
		// true; the test therefore expects an element that isn't shown to count as not present.
		Assert.assertTrue(this.waitForElementNotPresent("//div[@id='hidden']", 5));

		long start = System.currentTimeMillis();
		// With a timeout, isPresent must wait the full 2 seconds for an element that never appears
		// before it returns false.
		Assert.assertFalse(this.isPresent("//div[@id='missing']", 2));
		Assert.assertTrue(System.currentTimeMillis() - start >= 2000);
		Assert.assertFalse(this.waitForElementPresentByCSS("#missing", 1));
		Assert.assertFalse(this.waitForElementNotPresent("//div[@id='twice']", 1));
		// Unlike the presence checks, this helper must throw TimeoutException for a hidden
		// element; the empty catch is the passing path.
		try {
			this.waitForElementVisible("//div[@id='hidden']", 1);
			Assert.fail("A hidden element is not visible");
		} catch (TimeoutException e) {
		}
	}

	@Test
	public void hideKeyboardBlursTheField() {
		this.switchToContentHybrid();
		this.executeJS("document.getElementById('query').focus();");
		// This first check proves that the focus call took effect, so the later "blur" can only
		// come from hideKeyboard.
		Assert.assertEquals(driver().findElement(By.xpath("//input[@id='query']")).getAttribute("data-focus"), "focus");
		this.hideKeyboard();
		Assert.assertEquals(driver().findElement(By.xpath("//input[@id='query']")).getAttribute("data-focus"), "blur");
	}

	@Test
	public void dismissesTheAlert() {
		this.switchToContentHybrid();
		this.clickByCSS("#save");
		// Only Android is expected to reject a button the alert lacks. Assert.fail also throws
		// AssertionError, so if no error came, execution lands in the catch and fails on the
		// message check.
		if (PLATFORM.equals("android")) {
			try {
				this.dismissAlert("Saved", "Your changes were saved", "Cancel");
				Assert.fail("The alert has no Cancel button");
			} catch (AssertionError e) {
				Assert.assertTrue(e.getMessage().contains("'Cancel' hasn't been found"));
			}
		}
		this.dismissAlert("Saved", "Your changes were saved", "OK");
		Assert.assertEquals(driver().getContext(), "WEBVIEW_1");
		try {
			driver().switchTo().alert();
			Assert.fail("The alert is still open");
		} catch (NoAlertPresentException e) {
		}
	}

	@Test
	public void executeJSRunsInThePage() {
		this.switchToContentHybrid();
		this.executeJS("document.getElementById('result').innerHTML = 'From JS';");
		Assert.assertEquals(this.getText("//div[@id='result']"), "From JS");
	}

	@Test
	public void clearEmptiesTheField() {
		this.switchToContentHybrid();
		this.typeByCSS("#query", "first");
		this.clear();
		Assert.assertEquals(value("#query"), "");
		this.typeByCSS("#query", "second");
		this.clear("#query");
		Assert.assertEquals(value("#query"), "");
	}

	@Test
	public void clicksWaitForTheOverlay() {
		this.switchToContentHybrid();
		// The overlay covers the button for 1500 ms, so the following click must wait for it to
		// hide before it lands.
		this.executeJS("$('#overlay').show(); setTimeout(function() { $('#overlay').hide(); }, 1500);");
		long start = System.currentTimeMillis();
		this.click("//button[@id='count']");
		Assert.assertTrue(System.currentTimeMillis() - start >= 1500);
		this.clickByCSS("#count");
		this.clickByJS("#count");
		// Each of the three click helpers must count exactly once for the label to read 3.
		Assert.assertEquals(this.getText("//button[@id='count']"), "Clicked 3");
	}

	@Test
	public void selectsAnOption() {
		this.switchToContentHybrid();
		this.select("//select[@id='country']", "France");
		Assert.assertEquals(driver().executeScript("return $('#country').val()"), "fr");
	}

	@Test
	public void waitsOutTheProgressIndicator() {
		this.switchToContentHybrid();
		this.clickByCSS("#load");
		// The helper must return once the label is gone, and must also return without error for a
		// label that never appears.
		this.progressIndicatorActive("Loading");
		Assert.assertEquals(this.getText("//div[@id='loaded']"), "Loaded");
		this.progressIndicatorActive("Nowhere");
	}

	private long scrollTop() {
		// Selenium returns whole numbers from a script as Long, hence the cast.
		return (Long) driver().executeScript("return document.body.scrollTop");
	}

	@Test
	public void scrollsDownAndUpToElements() {
		this.switchToContentHybrid();
		Assert.assertTrue(this.scrollToNextElement(null, "//div[@id='bottom']"));
		long down = scrollTop();
		Assert.assertTrue(down > 0);
		Assert.assertTrue(this.scrollToPreviousElement(null, "//div[@id='twice']"));
		Assert.assertTrue(scrollTop() < down);
		Assert.assertFalse(this.scrollToNextElement(null, "//div[@id='hidden']"));
	}

	@Test
	public void doubleClickAndDoubleTapReachThePage() {
		this.switchToContentHybrid();
		this.doubleClick("//div[@id='twice']");
		Assert.assertEquals(this.getText("//div[@id='twice']"), "Doubled 1");
		this.doubleTap("//div[@id='twice']");
		Assert.assertEquals(this.getText("//div[@id='twice']"), "Doubled 2");
	}

	@Test
	public void waitForSecondsPausesTheTest() {
		long start = System.currentTimeMillis();
		this.waitForSeconds(2);
		Assert.assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	public void typesIntoTheFieldByXPath() {
		this.switchToContentHybrid();
		this.type("//input[@id='query']", "typed");
		Assert.assertEquals(value("#query"), "typed");
		if (PLATFORM.equals("ios")) {
			Assert.assertEquals(this.getText("//div[@id='changed']"), "Changed: typed");
		}
	}
}
