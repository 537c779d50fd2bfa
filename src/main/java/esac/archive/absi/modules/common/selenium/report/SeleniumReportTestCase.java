/*
 * Keeps a test case's items in insertion order; getReportTestItems returns the stored list, so
 * changes made through it reach the report.
 */
package esac.archive.absi.modules.common.selenium.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Its status is found from its items (SeleniumUtils.findStatus).
 */
public class SeleniumReportTestCase extends SeleniumAbstractReport {

	private List<SeleniumReportTestItem> reportTestItems = new ArrayList<SeleniumReportTestItem>();

	public SeleniumReportTestCase(String title) {
		super(title);
	}

	public void addReportTestItem(SeleniumReportTestItem item) {
		reportTestItems.add(item);
	}

	public List<SeleniumReportTestItem> getReportTestItems() {
		return reportTestItems;
	}
}
