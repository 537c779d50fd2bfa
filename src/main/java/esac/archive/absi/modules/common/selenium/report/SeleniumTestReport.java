/*
 * Root of the report tree that printTestResult writes out: it holds sections in the order added,
 * which hold test cases, which hold items.
 */
package esac.archive.absi.modules.common.selenium.report;

import java.util.ArrayList;
import java.util.List;

public class SeleniumTestReport extends SeleniumAbstractReport {

	private List<SeleniumReportSection> reportSections = new ArrayList<SeleniumReportSection>();

	public SeleniumTestReport(String title) {
		super(title);
	}

	public void addSection(SeleniumReportSection section) {
		reportSections.add(section);
	}

	public List<SeleniumReportSection> getReportSections() {
		return reportSections;
	}
}
