/*
 * Keeps the test cases of one report section in the order added; getReportTestCases returns the
 * stored list, not a copy.
 */
package esac.archive.absi.modules.common.selenium.report;

import java.util.ArrayList;
import java.util.List;

public class SeleniumReportSection extends SeleniumAbstractReport {

	private List<SeleniumReportTestCase> reportTestCases = new ArrayList<SeleniumReportTestCase>();

	public SeleniumReportSection(String title) {
		super(title);
	}

	public void addReportTestCase(SeleniumReportTestCase testCase) {
		reportTestCases.add(testCase);
	}

	public List<SeleniumReportTestCase> getReportTestCases() {
		return reportTestCases;
	}
}
