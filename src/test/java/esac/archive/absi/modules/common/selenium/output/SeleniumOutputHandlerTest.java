/*
 * Writes one small fixed report in each output format and checks the resulting file. report builds
 * a tree whose texts contain '<' and '&', a null message and a two-line pre-text, with one test
 * case holding an OK item and a FAILED item. write makes the handler calls in the order its
 * comment gives. Each test then reads the file back, the XML through a DOM parser and XPath, the
 * HTML and wiki forms as plain text.
 */
package esac.archive.absi.modules.common.selenium.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import esac.archive.absi.modules.common.selenium.report.SeleniumReportSection;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestCase;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestItem;
import esac.archive.absi.modules.common.selenium.report.SeleniumTestReport;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestStatus;
import esac.archive.absi.modules.common.selenium.utils.SeleniumUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class SeleniumOutputHandlerTest {

	private static SeleniumTestReport report() {
		// '<' and '&' in the title and description exercise escaping; the XML form leaves the null
		// message out, as the count(/tests/msg) of 1 shows.
		SeleniumTestReport report = new SeleniumTestReport("Report <1>");
		report.setDescription("About & more");
		report.addMsg("report msg");
		report.addMsg(null);
		report.setPreText("pre\ntext");
		SeleniumReportSection section = new SeleniumReportSection("Section A");
		SeleniumReportTestCase testCase = new SeleniumReportTestCase("Case 1");
		testCase.addReportTestItem(new SeleniumReportTestItem(SeleniumTestStatus.OK, "item ok"));
		SeleniumReportTestItem failed = new SeleniumReportTestItem(SeleniumTestStatus.FAILED, "item failed");
		failed.addMsg("Expected 'a', found: 'b'");
		testCase.addReportTestItem(failed);
		section.addReportTestCase(testCase);
		report.addSection(section);
		return report;
	}

	/** Writes the report as SeleniumTestManager does: start, printTestResult, end. */
	private static File write(SeleniumOutputReportType type) throws Exception {
		// The output file is the base path under target with the format's extension added.
		File file = SeleniumUtils.getOutputFile(type, "target/handler_test");
		SeleniumOutputHandler handler = SeleniumUtils.getOutputHandler(type, file);
		handler.start();
		handler.printTestResult(report());
		handler.end();
		return file;
	}

	@Test
	public void xmlReport() throws Exception {
		// Parsing succeeds only if the '<' and '&' in the texts were escaped or wrapped in CDATA.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(write(SeleniumOutputReportType.XML));
		XPath xp = XPathFactory.newInstance().newXPath();
		assertEquals("Report <1>", xp.evaluate("/tests/title", doc));
		assertEquals("About & more", xp.evaluate("/tests/description", doc));
		assertEquals("1", xp.evaluate("count(/tests/msg)", doc));
		assertEquals("pre\ntext", xp.evaluate("/tests/pre", doc));
		assertEquals("Section A", xp.evaluate("/tests/section/title", doc));
		// The test case has no status of its own; FAILED comes from its items, the worst of which
		// is the FAILED one.
		assertEquals("FAILED", xp.evaluate("/tests/section/test/@status", doc));
		assertEquals("Case 1", xp.evaluate("/tests/section/test/title", doc));
		assertEquals("OK", xp.evaluate("/tests/section/test/item[1]/@status", doc));
		assertEquals("item failed", xp.evaluate("/tests/section/test/item[2]/title", doc));
		assertEquals("Expected 'a', found: 'b'", xp.evaluate("/tests/section/test/item[2]/msg", doc));
	}

	@Test
	public void htmlReport() throws Exception {
		String html = SeleniumUtils.getFileContent(write(SeleniumOutputReportType.HTML));
		assertTrue(html.startsWith("<html>") && html.trim().endsWith("</html>"));
		// HTML escapes '<' and '>' in the title but leaves the '&' of the description as it is.
		assertTrue(html.contains("<h1><font color=\"#009\">Report &lt;1&gt;</font></h1>"));
		assertTrue(html.contains("<p>About & more</p>"));
		assertTrue(html.contains("<pre>pre\ntext</pre>"));
		assertTrue(html.contains("<h2><font color=\"#009\">Section A</font></h2>"));
		// A FAILED case is labelled [ERROR] here and in the wiki form below.
		assertTrue(html.contains("<h3> <b><font color=\"#ff0000\">[ERROR]</font></b> <font color=\"#600\">Case 1</font></h3>"));
		assertTrue(html.contains("<li><b><font color=\"#090\">[OK]</font></b> item ok"));
		assertTrue(html.contains("<li>Expected 'a', found: 'b'"));
	}

	@Test
	public void redmineReport() throws Exception {
		String wiki = SeleniumUtils.getFileContent(write(SeleniumOutputReportType.REDMINE_WIKI));
		// The wiki form keeps the title text unescaped.
		assertTrue(wiki.startsWith("h2. %{color:#009}Report <1>%\n"));
		assertTrue(wiki.contains("About & more\n"));
		assertTrue(wiki.contains("** report msg\n"));
		assertTrue(wiki.contains("<pre>\n\npre\ntext\n</pre>"));
		assertTrue(wiki.contains("h3. %{color:#009}Section A%"));
		assertTrue(wiki.contains("h4. *%{color:#ff0000}[ERROR]%* %{color:#600}Case 1%"));
		assertTrue(wiki.contains("* *%{color:#090}[OK]%* item ok"));
		assertTrue(wiki.contains("** Expected 'a', found: 'b'"));
	}
}
