/*
 * Types a query into the hybrid page by CSS, sends Enter through the XPath helper, and expects the
 * page to echo the query.
 */
package com.ibm.appium;

import org.openqa.selenium.Keys;
import org.testng.Assert;
import org.testng.annotations.Test;

public class SearchTest extends TestBase {

	@Test
	public void searchShowsTheQuery() {
		this.switchToContentHybrid();
		this.typeByCSS("#query", "appium");
		this.type("//input[@id='query']", Keys.ENTER);
		Assert.assertEquals(this.getText("//div[@id='result']"), "Searched: appium");
	}
}
