package esac.archive.absi.modules.common.selenium.test;

import esac.archive.absi.modules.common.selenium.SeleniumTestHandler;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportSection;

/**
 * A set of tests run against the page; implemented by the caller of the
 * library and handed to SeleniumTestManager.addTestSection.
 */
public interface SeleniumTestSection {

	public String getTitle();

	/**
	 * A section that throws is left out of the report.
	 */
	public SeleniumReportSection process(SeleniumTestHandler handler)
			throws Exception;

}
