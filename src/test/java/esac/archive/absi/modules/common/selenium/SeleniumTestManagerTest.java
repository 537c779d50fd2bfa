/*
 * Tests SeleniumTestManager end to end on the shared test page: that a URL is required, that
 * sections are run, and that the three report files are written, including default naming.
 * Sections come from section, which logs each run into ran and can throw on demand; JUnit creates
 * a new instance for each test method, so ran starts empty in each.
 */
package esac.archive.absi.modules.common.selenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import esac.archive.absi.modules.common.selenium.report.SeleniumReportSection;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestSection;
import esac.archive.absi.modules.common.selenium.utils.SeleniumUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumTestManagerTest {

	private final List<String> ran = new ArrayList<String>();

	/** A section that records its run and gives the page title as description. */
	private SeleniumTestSection section(final String title, final boolean fails) {
		return new SeleniumTestSection() {
			public String getTitle() {
				return title;
			}

			// The run is recorded before anything else, so sections that throw are recorded too;
			// the page title used as the description shows that the page was loaded before the
			// sections run.
			public SeleniumReportSection process(SeleniumTestHandler handler) {
				ran.add(title);
				if (fails) {
					throw new IllegalStateException(title);
				}
				SeleniumReportSection section = new SeleniumReportSection(title);
				section.setDescription(handler.getDriver().getTitle());
				return section;
			}
		};
	}

	@Test
	public void aUrlIsRequired() throws Exception {
		// A properties file with a report title but no SELENIUM_URL; like a null path, it must
		// make the one-argument constructor fail.
		File noUrl = File.createTempFile("nourl", ".properties");
		noUrl.deleteOnExit();
		Files.write(noUrl.toPath(), "SELENIUM_REPORT_TITLE=t\n".getBytes());
		for (String properties : new String[] { null, noUrl.getPath() }) {
			try {
				new SeleniumTestManager(properties);
				fail("IllegalArgumentException expected");
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().startsWith("No URL found"));
			}
		}
	}

	@Test
	public void processRunsTheSectionsAndWritesTheReports() {
		// The explicit URL wins over SELENIUM_URL; title and base name come from the properties.
		SeleniumTestManager manager = new SeleniumTestManager(SeleniumTestHandlerTest.PAGE, null, null,
				"test.properties");
		SeleniumTestSection removed = section("removed", false);
		manager.addTestSection(section("first", false));
		manager.addTestSection(removed);
		manager.addTestSection(section("throws", true));
		manager.addTestSection(section("last", false));
		manager.removeTestSection(removed);
		// The manager prints the thrown section's stack trace to System.err; swapping the stream
		// captures that trace, and the finally block restores the stream even if process fails.
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		System.setErr(new PrintStream(trace, true));
		try {
			manager.process();
		} finally {
			System.setErr(err);
		}
		assertTrue(trace.toString().contains("java.lang.IllegalStateException: throws"));
		// Sections run in the order added, removeTestSection takes effect, and a throwing section
		// does not stop the sections after it.
		assertEquals(Arrays.asList("first", "throws", "last"), ran);
		// A null session id shows that process has quit the browser by the time it returns.
		assertNull(((RemoteWebDriver) manager.getDriver()).getSessionId());
		// The file name and the report title come from test.properties, and the section that threw
		// is left out of the report.
		String xml = SeleniumUtils.getFileContent(new File("target/manager_report.xml"));
		assertTrue(xml.contains("<title><![CDATA[From properties]]></title>"));
		assertTrue(xml.contains("<title><![CDATA[first]]></title>\n<description><![CDATA[Test page]]>"));
		assertTrue(xml.indexOf("first") < xml.indexOf("last"));
		assertFalse(xml.contains("throws"));
		assertTrue(new File("target/manager_report.html").isFile() && new File("target/manager_report.redmine").isFile());
	}

	@Test
	public void defaultTitleAndBaseName() {
		// Deletes reports left by earlier runs so that the count of three below sees only this
		// run's files.
		File[] old = new File(".").listFiles((dir, name) -> name.startsWith("selenium_report_"));
		for (File f : old) {
			f.delete();
		}
		SeleniumTestManager manager = new SeleniumTestManager(SeleniumTestHandlerTest.PAGE, null, null, null);
		manager.addTestSection(section("cleared", false));
		// clear drops every section, so process runs none yet still writes all three reports.
		manager.clear();
		manager.process();
		assertTrue(ran.isEmpty());
		// Without properties, the base name is selenium_report_ followed by digits and the report
		// title is 'Selenium Report'.
		File[] reports = new File(".").listFiles((dir, name) -> name.matches("selenium_report_\\d+\\.(xml|html|redmine)"));
		assertEquals(3, reports.length);
		for (File f : reports) {
			if (f.getName().endsWith(".xml")) {
				assertTrue(SeleniumUtils.getFileContent(f).contains("<title><![CDATA[Selenium Report]]></title>"));
			}
			f.delete();
		}
	}
}
