/*
 * STAND-IN for an Appium server and the device it drives; it is not Appium.
 * A plain JSON wire protocol server (the dialect of the Selenium 2.43.1 client inside java-client 2.2.0)
 * answering only the commands that TestBase sends. Its device runs one hybrid app: the app's webview is
 * HtmlUnit (through HtmlUnitDriver) showing the app's start page, and its native screen is the alert
 * that the page may open. TestNG starts it before the suite and stops it after (a listener in testng.xml).
 */
package appiumstub;

import com.gargoylesoftware.htmlunit.AlertHandler;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchContextException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.UnsupportedCommandException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.ErrorCodes;
import org.openqa.selenium.remote.SessionNotFoundException;
import org.testng.ISuite;
import org.testng.ISuiteListener;

public class AppiumStandIn implements ISuiteListener, HttpHandler {

	private static final String NATIVE = "NATIVE_APP";
	private static final String WEBVIEW = "WEBVIEW_1";
	/**
	 * This stub reports a fixed 360 by 640 screen for every session; Appium reports the real size
	 * of the device's window.
	 */
	private static final Map<String, Object> SCREEN_SIZE = Map.of("width", 360, "height", 640);
	private static final Logger HTMLUNIT_LOG = Logger.getLogger("com.gargoylesoftware");

	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private HttpServer server;
	private File page;

	/** The app on the device: a webview showing the start page, and the native alert it may open. */
	private class Session {
		final List<Object> elements = new ArrayList<Object>(); // webview elements, or the native screen's labels
		final HtmlUnitDriver webview;
		String context = NATIVE;
		String alert;
		int touchY;
		WebElement mouseAt;

		Session() {
			webview = new HtmlUnitDriver(BrowserVersion.FIREFOX_24) {
				protected WebClient modifyWebClient(WebClient client) {
					client.setAlertHandler(new AlertHandler() {
						public void handleAlert(Page page, String message) {
							alert = message;
						}
					});
					return client;
				}
			};
			webview.setJavascriptEnabled(true);
			// This stub opens the same page for every session, whatever the capabilities name;
			// Appium launches the app the capabilities ask for.
			webview.get("http://localhost:" + server.getAddress().getPort() + "/" + page.getName());
		}

		String alert() {
			if (alert == null) {
				throw new NoAlertPresentException("no alert open");
			}
			return alert;
		}

		List<String> nativeLabels() {
			String[] lines = alert().split("\n", 2);
			return Arrays.asList(lines[0], lines.length > 1 ? lines[1] : "", "OK");
		}

		Map<String, Object> reference(Object element) {
			elements.add(element);
			return Map.of("ELEMENT", String.valueOf(elements.size() - 1));
		}

		List<Object> find(Object from, Map<String, Object> by) {
			String using = (String) by.get("using");
			String value = (String) by.get("value");
			List<Object> found = new ArrayList<Object>();
			// In the native context this stub matches only link text equal to the open alert's
			// title, message or OK, and returns the text itself as the element; Appium searches
			// the native view tree by xpath, id and other strategies.
			if (from == null && context.equals(NATIVE)) {
				if (using.equals("link text") && alert != null && nativeLabels().contains(value)) {
					found.add(value);
				}
				return found;
			}
			SearchContext root = from == null ? webview : (WebElement) from;
			By locator = using.equals("xpath") ? By.xpath(value) : using.equals("css selector") ? By.cssSelector(value)
					: using.equals("link text") ? By.linkText(value) : By.partialLinkText(value);
			found.addAll(root.findElements(locator));
			return found;
		}

		void scroll(int toY) {
			webview.executeScript("window.scrollBy(0, arguments[0])", touchY - toY);
			touchY = toY;
		}

		Object encode(Object value) {
			if (value instanceof WebElement) {
				return reference(value);
			} else if (value instanceof Collection) {
				List<Object> list = new ArrayList<Object>();
				for (Object item : (Collection<?>) value) {
					list.add(encode(item));
				}
				return list;
			} else if (value instanceof Map) {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
					map.put(String.valueOf(entry.getKey()), encode(entry.getValue()));
				}
				return map;
			} else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
				return value;
			}
			return String.valueOf(value);
		}

		Object decode(Object value) {
			if (value instanceof Map && ((Map<?, ?>) value).containsKey("ELEMENT")) {
				return element((String) ((Map<?, ?>) value).get("ELEMENT"));
			} else if (value instanceof List) {
				List<Object> list = new ArrayList<Object>();
				for (Object item : (List<?>) value) {
					list.add(decode(item));
				}
				return list;
			}
			return value;
		}

		Object element(String id) {
			return elements.get(Integer.parseInt(id));
		}
	}

	public void onStart(ISuite suite) {
		HTMLUNIT_LOG.setLevel(Level.OFF);
		try {
			Properties props = new Properties();
			props.load(new FileInputStream("test.properties"));
			URL appium = new URL(props.getProperty("appium.url"));
			page = new File(suite.getParameter("app.page"));
			server = HttpServer.create(new InetSocketAddress("localhost", appium.getPort()), 0);
			server.createContext(appium.getPath().replaceAll("/+$", ""), this);
			server.createContext("/", this::serveFile);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		} catch (IOException e) {
			throw new RuntimeException("The Appium stand-in could not start", e);
		}
	}

	public void onFinish(ISuite suite) {
		server.stop(0);
	}

	/** Serves the app's page and its folder, and the classpath's webjars (jQuery) */
	private void serveFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(page.getParentFile(), path);
		InputStream in = path.startsWith("/webjars/") ? getClass().getResourceAsStream("/META-INF/resources" + path)
				: file.isFile() ? new FileInputStream(file) : null;
		if (in == null) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		send(exchange, 200, path.endsWith(".js") ? "application/javascript" : "text/html", in.readAllBytes());
		in.close();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		List<String> parts = new ArrayList<String>(Arrays.asList(path.replaceAll("^/+|/+$", "").split("/+")));
		Map<String, Object> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), "UTF-8"), Map.class);
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		try {
			if (!parts.get(0).equals("session")) {
				throw new UnsupportedCommandException(path);
			}
			String sessionId = parts.size() > 1 ? parts.get(1) : UUID.randomUUID().toString();
			response.put("sessionId", sessionId);
			response.put("value", command(exchange.getRequestMethod(), sessionId, parts.subList(parts.size() > 1 ? 2 : 1, parts.size()), body));
			response.put("status", ErrorCodes.SUCCESS);
		} catch (Exception e) {
			response.put("status", new ErrorCodes().toStatusCode(e));
			response.put("value", Map.of("message", String.valueOf(e.getMessage())));
		}
		send(exchange, response.get("status").equals(ErrorCodes.SUCCESS) ? 200 : 500, "application/json", gson.toJson(response).getBytes("UTF-8"));
	}

	@SuppressWarnings("unchecked")
	private Object command(String method, String sessionId, List<String> parts, Map<String, Object> body) {
		if (method.equals("POST") && parts.isEmpty() && !sessions.containsKey(sessionId)) {
			return newSession((Map<String, Object>) body.get("desiredCapabilities"), sessionId);
		}
		Session session = sessions.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException("No session " + sessionId);
		}
		Object element = null;
		if (parts.size() > 2 && parts.get(0).equals("element")) {
			element = session.element(parts.get(1));
			parts = parts.subList(2, parts.size());
		}
		String command = method + " " + String.join("/", parts);
		if (element instanceof String) {
			return nativeCommand(session, (String) element, command);
		}
		WebElement webElement = (WebElement) element;
		switch (command) {
		case "DELETE ":
			sessions.remove(sessionId).webview.quit();
			return null;
		case "GET contexts":
			// This stub always lists both contexts; Appium lists only the contexts the app has at
			// that moment.
			return Arrays.asList(NATIVE, WEBVIEW);
		case "GET context":
			return session.context;
		case "POST context":
			if (!Arrays.asList(NATIVE, WEBVIEW).contains(body.get("name"))) {
				throw new NoSuchContextException("No such context: " + body.get("name"));
			}
			session.context = (String) body.get("name");
			return null;
		case "GET source":
			if (session.context.equals(NATIVE)) {
				// This stub's native source is a small XML built from the alert alone; Appium
				// returns the device's whole UI hierarchy.
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><screen>" + (session.alert == null ? ""
						: "<alert><title>" + session.nativeLabels().get(0) + "</title><message>"
								+ session.nativeLabels().get(1) + "</message><button>OK</button></alert>")
						+ "</screen>";
			}
			return session.webview.getPageSource();
		case "GET window_handles":
			return session.webview.getWindowHandles();
		case "GET window/current/size":
			return SCREEN_SIZE;
		case "POST element":
			List<Object> found = session.find(element, body);
			if (found.isEmpty()) {
				throw new NoSuchElementException("No element found " + body);
			}
			return session.reference(found.get(0));
		case "POST elements":
			return session.encode(session.find(element, body));
		case "GET text":
			return webElement.getText();
		case "GET displayed":
			return webElement.isDisplayed();
		case "GET enabled":
			return webElement.isEnabled();
		case "GET selected":
			return webElement.isSelected();
		case "GET name":
			return webElement.getTagName();
		case "GET location":
			return Map.of("x", webElement.getLocation().getX(), "y", webElement.getLocation().getY());
		case "GET size":
			return Map.of("width", webElement.getSize().getWidth(), "height", webElement.getSize().getHeight());
		case "POST click":
			webElement.click();
			return null;
		case "POST value":
			webElement.sendKeys(String.join("", (List<String>) body.get("value")));
			return null;
		case "POST execute":
			return session.encode(session.webview.executeScript((String) body.get("script"),
					((List<Object>) session.decode(body.get("args"))).toArray()));
		case "POST touch/down":
			session.touchY = ((Number) body.get("y")).intValue();
			return null;
		case "POST touch/move":
		case "POST touch/up":
			session.scroll(((Number) body.get("y")).intValue());
			return null;
		case "POST touch/perform":
			for (Map<String, Object> action : (List<Map<String, Object>>) body.get("actions")) {
				Map<String, Object> options = (Map<String, Object>) action.get("options");
				if (action.get("action").equals("press")) {
					session.touchY = ((Number) options.get("y")).intValue();
				} else if (action.get("action").equals("moveTo")) {
					session.scroll(((Number) options.get("y")).intValue());
				}
			}
			return null;
		case "POST touch/doubleclick":
			new Actions(session.webview).doubleClick((WebElement) session.element((String) body.get("element"))).perform();
			return null;
		case "POST moveto":
			session.mouseAt = (WebElement) session.element((String) body.get("element"));
			return null;
		case "POST doubleclick":
			new Actions(session.webview).doubleClick(session.mouseAt).perform();
			return null;
		case "GET alert_text":
			return session.alert();
		case "POST accept_alert":
			session.alert();
			session.alert = null;
			return null;
		}
		if (command.startsWith("GET attribute/")) {
			return webElement.getAttribute(parts.get(1));
		}
		throw new UnsupportedCommandException(command);
	}

	/** The native screen's labels: the alert's title, its message and its OK button */
	private Object nativeCommand(Session session, String label, String command) {
		switch (command) {
		case "GET text":
			return label;
		case "GET displayed":
		case "GET enabled":
			return session.alert != null;
		case "POST click":
			if (label.equals("OK")) {
				session.alert = null;
			}
			return null;
		}
		throw new UnsupportedCommandException(command);
	}

	private Object newSession(Map<String, Object> capabilities, String sessionId) {
		String platform = String.valueOf(capabilities.get("platformName"));
		if (!platform.equalsIgnoreCase("android") && !platform.equalsIgnoreCase("ios")) {
			throw new SessionNotCreatedException("Unknown platformName: " + platform);
		}
		// This stub only checks that the app path exists and installs nothing; Appium installs the
		// named app on the device.
		if (capabilities.containsKey("app") && !new File(String.valueOf(capabilities.get("app"))).exists()) {
			throw new SessionNotCreatedException("The app does not exist: " + capabilities.get("app"));
		}
		sessions.put(sessionId, new Session());
		return capabilities;
	}
}
