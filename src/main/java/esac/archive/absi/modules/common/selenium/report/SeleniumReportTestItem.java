/*
 * Leaf of the report tree: one check's status, fixed at construction, plus the inherited title and
 * messages such as a failure text.
 */
package esac.archive.absi.modules.common.selenium.report;

import esac.archive.absi.modules.common.selenium.test.SeleniumTestStatus;

public class SeleniumReportTestItem extends SeleniumAbstractReport {

	private SeleniumTestStatus testStatus;

	public SeleniumReportTestItem(SeleniumTestStatus testStatus, String title) {
		super(title);
		this.testStatus = testStatus;
	}

	public SeleniumTestStatus getTestStatus() {
		return testStatus;
	}
}
