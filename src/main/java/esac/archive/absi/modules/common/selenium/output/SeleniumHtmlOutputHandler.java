/*
 * Writes a test report as one HTML page: the report's own texts, then a heading per section, then
 * per test case a heading with a coloured status label and a bullet list of its items. Each level
 * has its own method, and all text goes through two helpers that skip nulls and escape the value
 * for HTML before filling a MessageFormat pattern. A case's status is derived from its items
 * through SeleniumUtils.findStatus.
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

public class SeleniumHtmlOutputHandler extends SeleniumAbstractOutputHandler
		implements SeleniumOutputHandler {

	private static final String START = "<html>\n<body>\n";

	private static final String END = "</body>\n</html>";

	private static final String MAIN_TITLE = "<h1><font color=\"#009\">{0}</font></h1>";

	private static final String MSG_PARA = "<p>{0}</p>";

	private static final String MSG = "{0}";

	private static final String PRE = "<pre>{0}</pre>";

	private static final String SECTION = "<h2><font color=\"#009\">{0}</font></h2>";

	private static final String SECTION_END = "<br/>";

	/**
	 * Here {0} is a status label inserted as raw markup and {1} the title; the trailing newline
	 * plus println leaves a blank line after the heading.
	 */
	private static final String TEST_INIT = "<h3> {0} <font color=\"#600\">{1}</font></h3>\n";

	private static final String TEST_END = "<br/>";

	/**
	 * These labels are passed as arguments, never as patterns, so they are written exactly as they
	 * are and never escaped.
	 */
	private static final String STATUS_OK = "<b><font color=\"#090\">[OK]</font></b>";
	private static final String STATUS_FAILED = "<b><font color=\"#ff0000\">[ERROR]</font></b>";
	private static final String STATUS_WARNING = "<b><font color=\"#909\">[WARNING]</font></b>";

	private static final String TEST_REPORT_BODY = "{0} {1}\n";

	public SeleniumHtmlOutputHandler(File file) {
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
		println(START);

		printIfRequired(MAIN_TITLE, seleniumTestReport.getTitle());
		printIfRequired(MSG_PARA, seleniumTestReport.getDescription());
		printMsgIfRequired(MSG, seleniumTestReport.getMsg());
		printIfRequired(PRE, seleniumTestReport.getPreText());

		List<SeleniumReportSection> sections = seleniumTestReport
				.getReportSections();

		processSections(sections);

		println(END);
	}

	private void processSections(List<SeleniumReportSection> sections) {

		// A null list writes nothing; an empty one simply skips the loop.
		if (sections == null) {
			return;
		}

		for (SeleniumReportSection section : sections) {
			printIfRequired(SECTION, section.getTitle());
			printIfRequired(MSG_PARA, section.getDescription());
			printMsgIfRequired(MSG, section.getMsg());
			printIfRequired(PRE, section.getPreText());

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
			// The heading's status combines all of the case's items, while processItems below
			// labels each item with its own status.
			SeleniumTestStatus testStatus = SeleniumUtils
					.findStatus(reportTestItems);

			String status = getTestItemStatus(testStatus);

			// Example: [OK] and 'Login' give '<h3> [OK] <font color="#600">Login</font></h3>'; the
			// status is markup, the title is escaped (a null title still reads "null").
			println(formatMessage(TEST_INIT, status,
					SeleniumUtils.escapeHTML(String.valueOf(testCase.getTitle()))));

			printIfRequired(MSG_PARA, testCase.getDescription());
			printMsgIfRequired(MSG, testCase.getMsg());
			printIfRequired(PRE, testCase.getPreText());

			processItems(reportTestItems);
			println(TEST_END);
		}
	}

	private void processItems(List<SeleniumReportTestItem> reportTestItems) {

		if (reportTestItems == null) {
			return;
		}

		// The list tags are written even for an empty item list, giving an empty ul element; only
		// a null list skips them.
		println("<ul>");

		for (SeleniumReportTestItem item : reportTestItems) {
			// Each item becomes one li element holding its status label, escaped title, and its
			// own paragraph, message list and pre block.
			print("<li>");
			String data = getTestItemStatus(item.getTestStatus());
			println(formatMessage(TEST_REPORT_BODY, data,
					SeleniumUtils.escapeHTML(String.valueOf(item.getTitle()))));
			printIfRequired(MSG_PARA, item.getDescription());
			printMsgIfRequired(MSG, item.getMsg());
			printIfRequired(PRE , item.getPreText());

			print("</li>");
		}
		println("</ul>");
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

	private void printMsgIfRequired(String pattern, List<String> msg) {
		if (msg == null) {
			return;
		}

		// Null and empty lists write nothing, so no empty ul appears; null entries are skipped one
		// by one, yet a list holding only nulls still writes the ul tags.
		if (msg.size() < 1) {
			return;
		}

		println("<ul>");

		for (String m : msg) {
			if (m == null) {
				continue;
			}

			print("<li>");

			// The escaped text is the argument, not the pattern, so braces or quotes in a message
			// are never read as MessageFormat syntax.
			String data = SeleniumUtils.escapeHTML(m);

			println(formatMessage(pattern, data));
			
			println("</li>");
		}

		println("</ul>");

	}

	private void printIfRequired(String pattern, String value) {
		if (value == null) {
			return;
		}

		// A null value writes no line at all, so a missing description leaves no empty paragraph
		// or pre element behind.
		String data = SeleniumUtils.escapeHTML(value);

		println(formatMessage(pattern, data));
	}

}
