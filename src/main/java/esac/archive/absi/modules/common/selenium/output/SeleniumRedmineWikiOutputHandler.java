/*
 * Writes a test report as wiki markup text: an h2 heading for the report, h3 for each section, h4
 * for each test case with a coloured status label, and one bullet per test item. Descriptions
 * become plain paragraphs, messages become second-level bullets and preformatted text is wrapped
 * in pre tags. Headings are written even when a title is null, and all text goes into the output
 * as given.
 */
package esac.archive.absi.modules.common.selenium.output;

import esac.archive.absi.modules.common.selenium.report.SeleniumReportSection;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestCase;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestItem;
import esac.archive.absi.modules.common.selenium.report.SeleniumTestReport;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestStatus;
import esac.archive.absi.modules.common.selenium.utils.SeleniumUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SeleniumRedmineWikiOutputHandler extends SeleniumAbstractOutputHandler
		implements SeleniumOutputHandler {

	/**
	 * In a MessageFormat pattern a quoted '{' is a literal brace, so the title Login yields "h2.
	 * %{color:#009}Login%" plus a newline, and println then adds a blank line.
	 */
	private static final String INIT = "h2. %" + "'{'" + "color:#009'}'"
			+ "{0}%\n";

	/**
	 * Empty end markers, so println of one only writes a blank line between blocks.
	 */
	private static final String END = "";

	private static final String TEST_INIT = "h4. {0} %" + "'{'"
			+ "color:#600'}'" + "{1}%\n";

	private static final String TEST_END = "";

	/**
	 * Status labels are arguments rather than patterns, so their braces need no quoting, unlike
	 * INIT, TEST_INIT and SECTION_START.
	 */
	private static final String STATUS_OK = "*%{color:#090}[OK]%*";
	private static final String STATUS_FAILED = "*%{color:#ff0000}[ERROR]%*";
	private static final String STATUS_WARNING = "*%{color:#909}[WARNING]%*";

	private static final String TEST_REPORT_BODY = "* {0} {1}\n";

	private static final String SECTION_START = "h3. %" + "'{'"
			+ "color:#009'}'" + "{0}%\n";
	private static final String SECTION_END = "";

	public SeleniumRedmineWikiOutputHandler(File file) {
		super(file);
	}

	@Override
	public void start() throws IOException {
		super.start();
	}

	@Override
	public void end() {
		super.end();
	}

	@Override
	public void printTestResult(SeleniumTestReport seleniumTestReport) {

		// The title is formatted even when null, which MessageFormat renders as the text "null".
		String data = seleniumTestReport.getTitle();

		println(formatMessage(INIT, data));

		printIfRequired(seleniumTestReport.getDescription());
		printMsgIfRequired(seleniumTestReport.getMsg());
		printPreTextIfRequired(seleniumTestReport.getPreText());

		List<SeleniumReportSection> sections = seleniumTestReport
				.getReportSections();

		processSections(sections);

		println(END);
	}

	private void processSections(List<SeleniumReportSection> sections) {

		if (sections == null) {
			return;
		}

		for (SeleniumReportSection section : sections) {
			String data = section.getTitle();
			println(formatMessage(SECTION_START, data));

			printIfRequired(section.getDescription());
			printMsgIfRequired(section.getMsg());
			printPreTextIfRequired(section.getPreText());

			List<SeleniumReportTestCase> reportTestCases = section
					.getReportTestCases();

			processTestCases(reportTestCases);
			println(SECTION_END);
		}
	}

	private void processTestCases(List<SeleniumReportTestCase> reportTestCases) {
		if (reportTestCases == null) {
			return;
		}

		for (SeleniumReportTestCase testCase : reportTestCases) {
			List<SeleniumReportTestItem> reportTestItems = testCase
					.getReportTestItems();
			SeleniumTestStatus testStatus = SeleniumUtils
					.findStatus(reportTestItems);

			String status = getTestItemStatus(testStatus);

			// For example WARNING and the case Search give "h4. *%{color:#909}[WARNING]%*
			// %{color:#600}Search%".
			println(formatMessage(TEST_INIT, status, testCase.getTitle()));

			printIfRequired(testCase.getDescription());
			printMsgIfRequired(testCase.getMsg());
			printPreTextIfRequired(testCase.getPreText());

			processItems(reportTestItems);
			println(TEST_END);
		}
	}

	private void processItems(List<SeleniumReportTestItem> reportTestItems) {

		if (reportTestItems == null) {
			return;
		}

		for (SeleniumReportTestItem item : reportTestItems) {
			String data = getTestItemStatus(item.getTestStatus());
			// Each item becomes a first-level bullet, for example "* *%{color:#090}[OK]%* Loaded",
			// with its messages following as "** " sub-bullets.
			println(formatMessage(TEST_REPORT_BODY, data, item.getTitle()));
			printIfRequired(item.getDescription());
			printMsgIfRequired(item.getMsg());
			printPreTextIfRequired(item.getPreText());
		}
	}

	private String getTestItemStatus(SeleniumTestStatus testStatus) {

		String status = null;

		switch (testStatus) {
		case FAILED:
			status = STATUS_FAILED;
			break;
		case OK:
			status = STATUS_OK;
			break;
		case WARNING:
			status = STATUS_WARNING;
			break;
		}
		return status;
	}

	/**
	 * The empty line written after the value ends the paragraph and keeps it apart from the next
	 * block.
	 */
	private void printIfRequired(String value) {
		if (value == null) {
			return;
		}

		println(value);
		println("");
	}

	/**
	 * Null entries are skipped; a null or empty list writes nothing, not even the closing blank
	 * line.
	 */
	private void printMsgIfRequired(List<String> msg) {
		if (msg == null) {
			return;
		}

		if (msg.size() < 1) {
			return;
		}

		for (String m : msg) {
			if (m == null) {
				continue;
			}
			print("** ");
			println(m);
		}

		println("");
	}

	/**
	 * The text inside pre is written unchanged, between blank lines that the extra newline in each
	 * tag adds.
	 */
	private void printPreTextIfRequired(String preText) {

		if (preText == null) {
			return;
		}

		println("<pre>\n");
		println(preText);
		println("</pre>\n");
	}
}
