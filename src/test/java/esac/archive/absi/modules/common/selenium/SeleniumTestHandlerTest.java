/*
 * Exercises SeleniumTestHandler against local test pages: element lookups, content and visibility
 * checks, clicks and typing, waits and their timeouts, JavaScript calls, properties, driver
 * restart, tree helpers, dumps and file download. startBrowser builds one handler with
 * marker-valued properties, and every test uses it except the download test, which starts its own
 * handler and a small HTTP server. loadPage reopens PAGE before each test, so page changes made by
 * one test do not reach the next. Tests reach the driver through handler.getDriver each time, so
 * restartDriver leaves no test holding an old driver.
 */
package esac.archive.absi.modules.common.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import esac.archive.absi.modules.common.selenium.exceptions.SeleniumException;
import esac.archive.absi.modules.common.selenium.exceptions.SeleniumTestCheckException;
import esac.archive.absi.modules.common.selenium.utils.SeleniumTimerTask;
import esac.archive.absi.modules.common.selenium.utils.SeleniumTreeUtils;
import esac.archive.absi.modules.common.selenium.utils.SeleniumUtils;
import esac.archive.absi.modules.common.selenium.utils.SeleniumWaitTimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.support.ui.ExpectedConditions;

import com.sun.net.httpserver.HttpServer;

/**
 * One browser serves every test here but the download one; each test starts
 * from a freshly loaded page.
 */
public class SeleniumTestHandlerTest {

	/**
	 * File URL of the classpath resource pages/page.html; package-visible so
	 * SeleniumTestManagerTest opens the same page.
	 */
	static final String PAGE = page("page.html");

	private static SeleniumTestHandler handler;

	/**
	 * Turns a resource under /pages into a file URI string; a missing resource makes getResource
	 * return null and the call throw, and the exception is rethrown unchecked because this runs
	 * from a static field initializer, which cannot throw checked exceptions.
	 */
	static String page(String name) {
		try {
			return Paths.get(SeleniumTestHandlerTest.class.getResource("/pages/" + name).toURI()).toUri().toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeClass
	public static void startBrowser() {
		// NAME holds a plain value, EMPTY and NULL hold the handler's marker constants, and LIST
		// names the markers as text between pipes with stray spaces; testProperties expects these
		// to read back as "value", "", null and the list a, "", null, b.
		Properties properties = new Properties();
		properties.setProperty("NAME", "value");
		properties.setProperty("EMPTY", SeleniumTestHandler.SELENIUM_TEST_EMPTY_PROPERTY);
		properties.setProperty("NULL", SeleniumTestHandler.SELENIUM_TEST_NULL_PROPERTY);
		properties.setProperty("LIST", "a | SELENIUM_TEST_EMPTY_PROPERTY|SELENIUM_TEST_NULL_PROPERTY |b");
		// The cast picks the constructor overload taking a FirefoxProfile rather than the one
		// taking download properties.
		handler = new SeleniumTestHandler(PAGE, properties, (FirefoxProfile) null);
	}

	@AfterClass
	public static void finishBrowser() {
		handler.finish();
	}

	@Before
	public void loadPage() {
		handler.getDriver().get(PAGE);
	}

	/**
	 * Passes only if the check throws SeleniumTestCheckException with exactly this message; if the
	 * check returns normally, the AssertionError from fail is not caught here, and any other
	 * exception propagates, so both cases fail the test.
	 */
	private static void assertThrowsCheck(String message, Check check) throws Exception {
		try {
			check.run();
			fail("SeleniumTestCheckException expected");
		} catch (SeleniumTestCheckException e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Unlike Runnable, run may throw checked exceptions, so handler checks fit in a lambda.
	 */
	interface Check {
		void run() throws Exception;
	}

	@Test
	public void findElements() {
		WebElement main = handler.getElementByIdentifier("main");
		assertEquals("Hello", handler.getElementByTagName(main, "p").getText());
		assertEquals("Two", handler.getElementByXPath("//span[2]").getText());
		assertEquals("Hello", handler.getElementByClassName(main, "msg").getText());
		// A space-separated class list matches an element that carries both classes, here the
		// greeting paragraph whose classes are 'msg big'.
		assertEquals("Hello", handler.getElementByClassName("msg big").getText());
		assertEquals("first", handler.getElementByClassName("a b").getText());
		// A null parent searches the whole page; two elements carry both a and b, and the
		// single-element lookup above returns the first of them.
		assertEquals(2, handler.getElementsByClassName(null, "a b").size());
		assertEquals(2, handler.getElementsByClassName(main, "msg").size());
		assertEquals(2, handler.getElementsByTagName(main, "span").size());
		// The count of 3 is the two spans plus the p, so '*' counts main's descendants but not
		// main itself.
		assertEquals(3, handler.getElementsByNodeType(main, "*").size());
		// An id with no match gives an empty list rather than an exception.
		assertEquals(0, handler.getElements(By.id("nothere")).size());
		assertEquals("main", handler.getParentElement(handler.getElementByIdentifier("greeting")).getAttribute("id"));
		assertNull(handler.getParentElement(null));
	}

	@Test
	public void checkElements() throws Exception {
		handler.checkElementByIdentifier("greeting", "Hello");
		// Failure messages quote both values, but a null expectation prints as a bare null without
		// quotes.
		assertThrowsCheck("Check error for identifier 'greeting'. Expected 'Bye', found: 'Hello'",
				() -> handler.checkElementByIdentifier("greeting", "Bye"));
		assertThrowsCheck("Check error for identifier 'greeting'. Expected null, found: 'Hello'",
				() -> handler.checkElementByIdentifier("greeting", null));
		handler.checkVisibility("hidden", false);
		assertThrowsCheck("Wrong visibility value for element: 'hidden'. Expected: true, found: false",
				() -> handler.checkVisibility("hidden", true));
		// With a description, the message names it in place of the element id.
		assertThrowsCheck("Wrong visibility value for: the greeting. Expected: false, found: true",
				() -> handler.checkVisibility("greeting", false, "the greeting"));
	}

	@Test
	public void interact() throws Exception {
		// With false, only the click is made, so the counter reads 1.
		handler.clickOnElementByIdentifier("counter", false);
		assertEquals("1", handler.getElementByIdentifier("counter").getText());
		// RETURN on a focused button clicks it once more.
		handler.clickOnElementByIdentifier("counter");
		assertEquals("3", handler.getElementByIdentifier("counter").getText());
		assertEquals("Late", handler.clickAndWaitUntilVisibleByIdentifier("show", "late", false).getText());
		WebElement field = handler.typeInElement("field", "abc");
		// The value "abcd" shows that this call adds to the text already typed instead of
		// replacing it.
		handler.typeInElement(field, "d", false);
		assertEquals("abcd", field.getAttribute("value"));
		WebElement combo = handler.getElementByIdentifier("combo");
		handler.selectComboItem(combo, "y");
		assertEquals("y", combo.getAttribute("value"));
		handler.selectComboItem(combo, 0);
		assertEquals("x", combo.getAttribute("value"));
		// The click raises a browser dialog; clickOnAlertDialog accepts it, after which the button
		// text reads 'accepted'.
		handler.clickOnElementByIdentifier("confirm", false);
		handler.clickOnAlertDialog();
		assertEquals("accepted", handler.getElementByIdentifier("confirm").getText());
		handler.scrollTo(handler.getElementByIdentifier("bottom"));
		// JavaScript numbers come back as a Java Number, a Long for whole values, hence the cast
		// before comparing the scroll offset.
		assertTrue(((Number) handler.executeJavaScript("return window.pageYOffset;")).longValue() > 1000);
	}

	@Test
	public void waitForConditions() {
		// 'show' and 'start' begin delayed page changes that the waits below have to outlast.
		handler.clickOnElementByIdentifier("show", false);
		handler.clickOnElementByIdentifier("start", false);
		assertEquals("Late", handler.waitUntilVisibleByIdentifier("late").getText());
		// The expected text is a regular expression, so the '.' in 'D.ne' matches any one
		// character.
		handler.waitUntilTextMatchesByIdentifier("status", "D.ne");
		// Waits until the attribute matches the pattern 'do.*' and returns the value it found,
		// here 'done'.
		assertEquals("done", handler.waitUntilElementAttributeIdIs(
				handler.getElementByIdentifier("status"), "data-state", "do.*"));
		WebElement main = handler.getElementByIdentifier("main");
		assertEquals("One", handler.waitUntilVisibleByTagName(main, "span").getText());
		assertEquals("Hello", handler.waitUntilClickableByClassName("msg big").getText());
		assertEquals("first", handler.waitUntilVisibleByClassName("a b").getText());
		assertEquals("Hello", handler.waitUntilClickableByIdentifier(main, "greeting").getText());
		// waitUntilByAnd needs all its conditions to hold; waitUntilByOr below passes even though
		// its first condition never holds.
		handler.waitUntilByAnd(ExpectedConditions.titleIs("Test page"),
				ExpectedConditions.invisibilityOfElementLocated(By.id("hidden")));
		handler.waitUntilByOr(ExpectedConditions.titleIs("Other"), ExpectedConditions.titleIs("Test page"));
		// The timer reruns the task until it returns a non-null element; get(1) picks the second
		// span on the page.
		assertEquals("Two", handler.findElementWithTimer(new SeleniumTimerTask<WebElement>() {
			public WebElement executeTask(SeleniumTestHandler h) {
				return h.getElementsByTagName(null, "span").get(1);
			}

			public String getDescription() {
				return "second span";
			}
		}).getText());
	}

	/**
	 * Requires the exact exception class, not a subclass, and an elapsed time of at least millis -
	 * 50 and under millis + 2000; for millis 2000, a throw between 1950 and 3999 ms passes.
	 */
	private static void assertRunsOut(Class<? extends RuntimeException> expected, long millis, Runnable wait) {
		long start = System.currentTimeMillis();
		try {
			wait.run();
			fail(expected.getSimpleName() + " expected");
		} catch (RuntimeException e) {
			long took = System.currentTimeMillis() - start;
			assertEquals(expected, e.getClass());
			assertTrue("took " + took, took >= millis - 50 && took < millis + 2000);
		}
	}

	@Test
	public void waitsRunOutAfterTheirTime() {
		WebElement main = handler.getElementByIdentifier("main");
		// The first of the two trailing numbers is the timeout in milliseconds, as the matching
		// expected durations show.
		assertRunsOut(TimeoutException.class, 2000, () -> handler.waitUntilVisibleByIdentifier("nothere", 2000, 10));
		assertRunsOut(TimeoutException.class, 1000, () -> handler.waitUntilClickableByIdentifier("nothere", 1000, 10));
		assertRunsOut(TimeoutException.class, 1000,
				() -> handler.waitUntilByOr(1000, 10, ExpectedConditions.titleIs("Other")));
		// A wait inside a parent element runs out with SeleniumException rather than Selenium's
		// TimeoutException.
		assertRunsOut(SeleniumException.class, 500, () -> handler.waitUntilVisibleByIdentifier(main, "nothere", 500, 10));
		long start = System.currentTimeMillis();
		handler.waitMillis(200);
		handler.waitSeconds(0.3);
		assertTrue(System.currentTimeMillis() - start >= 500);
		// A task that throws instead of returning makes process end with a SeleniumException whose
		// message contains the task's description.
		SeleniumWaitTimer<String> timer = new SeleniumWaitTimer<String>(handler, new SeleniumTimerTask<String>() {
			public String executeTask(SeleniumTestHandler h) {
				throw new IllegalStateException("not yet");
			}

			public String getDescription() {
				return "never";
			}
		}, 300, 10);
		try {
			timer.process();
			fail("SeleniumException expected");
		} catch (SeleniumException e) {
			assertTrue(e.getMessage().contains("never"));
		}
	}

	@Test
	public void runJavaScript() {
		// Arguments are passed in order and whole-number results return as Long, so 2 + 3 gives
		// 5L; with no arguments, arguments.length is 0.
		assertEquals(5L, handler.executeJavaScript("return arguments[0] + arguments[1];", 2, 3));
		assertEquals(0L, handler.executeJavaScript("return arguments.length;"));
		assertEquals(42L, handler.getJavaScriptGlobal("answer"));
		assertTrue(handler.getJavaScriptGlobalAll().containsAll(Arrays.asList("answer", "adql")));
		// The Java literal holds one quote pair, a single backslash and a newline, and all of them
		// must survive being typed into the box and read back.
		String adql = "SELECT 'a\\b'\nFROM t";
		SeleniumUtils.typeInGwtADQLtextbox(handler, "adql", adql);
		assertEquals(adql, SeleniumUtils.getTextFromGwtADQLtextbox(handler, "adql"));
	}

	@Test
	public void testProperties() {
		assertEquals("value", handler.getProperty("NAME"));
		assertEquals("", handler.getProperty("EMPTY"));
		assertNull(handler.getProperty("NULL"));
		assertNull(handler.getProperty("MISSING"));
		// The separator is a regular expression, so the pipe is escaped; items come back trimmed,
		// with marker text turned into "" or null. With no separator, NAME yields a one-item list,
		// and a property holding the null marker yields null instead of a list.
		assertEquals(Arrays.asList("a", "", null, "b"), handler.getPropertyAsList("LIST", "\\|"));
		assertEquals(Arrays.asList("value"), handler.getPropertyAsList("NAME"));
		assertNull(handler.getPropertyAsList("NULL"));
	}

	@Test
	public void restartKeepsTheUrl() {
		assertEquals(PAGE, handler.getUrl());
		assertEquals("WebDriver to: '" + PAGE + "'", handler.toString());
		WebDriver before = handler.getDriver();
		// The new driver reopens the stored URL, so its title is the test page's title.
		handler.restartDriver();
		assertNotSame(before, handler.getDriver());
		assertEquals("Test page", handler.getDriver().getTitle());
	}

	@Test
	public void gwtTree() {
		handler.getDriver().get(page("tree.html"));
		WebElement tree = handler.getElementByIdentifier("tree");
		assertEquals("Table icon", SeleniumTreeUtils.getTreeIconTitle(handler, tree, "public.stars"));
		assertTrue(SeleniumTreeUtils.clickOnTreeItemCheckBox(handler, tree, "public.stars").isSelected());
		assertEquals("expanded", SeleniumTreeUtils.clickOnExpandButtonInTreeItem(handler, tree, "public.stars")
				.getAttribute("title"));
		assertEquals(Arrays.asList("ra", "dec"), SeleniumTreeUtils.getTapTableTreeColumnNames(handler, tree, "public.stars"));
		assertEquals("dec", SeleniumTreeUtils.getTapTableColumn(handler, tree, "public.stars", "dec").getText());
		assertNull(SeleniumTreeUtils.getTapTableColumn(handler, tree, "public.stars", "other"));
	}

	@Test
	public void dumps() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true);
		handler.dumpAllChildren(handler.getElementByIdentifier("main"), ps);
		SeleniumUtils.dumpElementAttributes(handler, handler.getElementByIdentifier("status"), ps);
		SeleniumUtils.dumpStackTrace(new StackTraceElement[] { new StackTraceElement("C", "m", "C.java", 7) }, ps);
		String dump = out.toString();
		assertTrue(dump, dump.startsWith("div, id: 'main', class: ''\n p, id: 'greeting', class: 'msg big'\n span, id: '', class: 'msg'\n"));
		assertTrue(dump, dump.contains("data-state=idle") && dump.contains("id=status"));
		assertTrue(dump, dump.endsWith("C.m(C.java:7)\n"));
	}

	@Test
	public void downloadLandsInTheDownloadFolder() throws Exception {
		// Port 0 lets the system pick a free loopback port, which getAddress later reports when
		// the page URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only /data.txt returns the file, sent as a text/plain attachment; every other path
			// returns a page with a link to it.
			boolean file = exchange.getRequestURI().getPath().equals("/data.txt");
			byte[] body = (file ? "downloaded data" : "<a id='get' href='/data.txt'>get</a>").getBytes();
			exchange.getResponseHeaders().add("Content-Type", file ? "text/plain" : "text/html");
			exchange.getResponseHeaders().add("Content-Disposition", file ? "attachment; filename=data.txt" : "inline");
			// The body length goes into the headers before the body is written, and close ends the
			// exchange.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		SeleniumDonwloadProperties download = SeleniumUtils.findDownloadProperties(
				SeleniumUtils.tryLoadProperties("test.properties"));
		assertEquals(Arrays.asList("text/plain", "application/octet-stream"), download.getContentTypes());
		File expected = new File(download.getDownloadPath(), "data.txt");
		// Removes a file left by an earlier run, so the file's presence afterwards proves this
		// download.
		expected.delete();
		// A separate handler is used because download settings are given at construction and the
		// shared handler was built without them.
		SeleniumTestHandler downloader = new SeleniumTestHandler(
				"http://127.0.0.1:" + server.getAddress().getPort() + "/", null, download);
		try {
			assertFalse(expected.exists());
			downloader.clickOnElementByIdentifier("get", false);
			SeleniumUtils.waitUntilFileIsPresent(downloader, expected);
			assertEquals("downloaded data", SeleniumUtils.getFileContent(expected));
		} finally {
			downloader.finish();
			server.stop(0);
		}
	}
}
