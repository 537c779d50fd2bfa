/*
 * Writes a test report as an XML document: a tests root holding the report's title, description,
 * messages and pre text, then a section element per section, a test element per test case and an
 * item element per test item, each carrying the same four optional children. The status attributes
 * come from the status's toString, a test's status being derived from all its items by
 * SeleniumUtils.findStatus. Null values and null lists are skipped, and every text value passes
 * through SeleniumUtils.escapeXmlData first.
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

public class SeleniumXmlOutputHandler extends SeleniumAbstractOutputHandler
		implements SeleniumOutputHandler {

	private static final String INIT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String START = "<tests>";

	private static final String END = "</tests>";

	private static final String TEST_INIT = "<test status=\"{0}\">";

	private static final String TEST_END = "</test>";

	private static final String TEST_ITEM_INIT = "<item status=\"{0}\">";

	private static final String TEST_ITEM_END = "</item>";

	private static final String TITLE = "<title>{0}</title>";

	private static final String DESCRIPTION = "<description>{0}</description>";

	private static final String MSG = "<msg>{0}</msg>";

	private static final String PRETEXT = "<pre>{0}</pre>";

	private static final String SECTION_START = "<section>";

	private static final String SECTION_END = "</section>";

	public SeleniumXmlOutputHandler(File file) {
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

	/**
	 * Generate a set of test
	 */
	@Override
	public void printTestResult(SeleniumTestReport seleniumTestReport) {
		// The declaration must be the document's first line, so it is written before the root
		// element.
		println(INIT);
		println(START);

		// Report-level fields sit directly under the tests root, ahead of any section element.
		printIfRequired(TITLE, seleniumTestReport.getTitle());
		printIfRequired(DESCRIPTION, seleniumTestReport.getDescription());
		printMsgIfRequired(MSG, seleniumTestReport.getMsg());
		printIfRequired(PRETEXT, seleniumTestReport.getPreText());

		List<SeleniumReportSection> sections = seleniumTestReport
				.getReportSections();

		processSections(sections);

		println(END);
	}

	private void processSections(List<SeleniumReportSection> sections) {

		// A null list just leaves the root without section elements.
		if (sections == null) {
			return;
		}

		for (SeleniumReportSection section : sections) {
			println(SECTION_START);
			printIfRequired(TITLE, section.getTitle());
			printIfRequired(DESCRIPTION, section.getDescription());
			printMsgIfRequired(MSG, section.getMsg());
			printIfRequired(PRETEXT, section.getPreText());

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

			// The test's status combines all its items, while processItems below gives each item
			// its own status attribute.
			String status = testStatus.toString();

			println(formatMessage(TEST_INIT, status));

			printIfRequired(TITLE, testCase.getTitle());
			printIfRequired(DESCRIPTION, testCase.getDescription());
			printMsgIfRequired(MSG, testCase.getMsg());
			printIfRequired(PRETEXT, testCase.getPreText());

			processItems(reportTestItems);
			println(TEST_END);
		}
	}

	private void processItems(List<SeleniumReportTestItem> reportTestItems) {
		if (reportTestItems == null) {
			return;
		}

		for (SeleniumReportTestItem item : reportTestItems) {
			String status = item.getTestStatus().toString();

			println(formatMessage(TEST_ITEM_INIT, status));

			printIfRequired(TITLE, item.getTitle());
			printIfRequired(DESCRIPTION, item.getDescription());
			printMsgIfRequired(MSG, item.getMsg());
			printIfRequired(PRETEXT, item.getPreText());

			println(TEST_ITEM_END);
		}
	}

	/**
	 * Each non-null message becomes its own msg element, so three messages give three sibling
	 * elements; a null or empty list writes none.
	 */
	private void printMsgIfRequired(String pattern, List<String> msg) {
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

			// Escaping runs before formatting and the text is the argument, so braces and quotes
			// in it are never read as MessageFormat syntax.
			String data = SeleniumUtils.escapeXmlData(m);

			println(formatMessage(pattern, data));
		}
	}

	/**
	 * A null value writes no element at all rather than an empty one, so each child element is
	 * optional in the output.
	 */
	private void printIfRequired(String pattern, String value) {
		if (value == null) {
			return;
		}

		String data = SeleniumUtils.escapeXmlData(value);

		println(formatMessage(pattern, data));
	}

}
