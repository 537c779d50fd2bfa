/*
 * Runs one test section with three checks against a local HTML page and writes its reports. main
 * turns the page path into a file URL, gives it and the properties file to SeleniumTestManager,
 * registers an anonymous SeleniumTestSection and calls process, which hands a SeleniumTestHandler
 * to the section. check wraps each lambda: a passing check yields an OK item and a failing one a
 * FAILED item carrying the exception message, so one failure does not stop the later checks.
 */
import esac.archive.absi.modules.common.selenium.SeleniumTestHandler;
import esac.archive.absi.modules.common.selenium.SeleniumTestManager;
import esac.archive.absi.modules.common.selenium.exceptions.SeleniumTestCheckException;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportSection;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestCase;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportTestItem;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestSection;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestStatus;

import java.io.File;

/**
 * Checks example/example.html and writes example_report.xml, .html and
 * .redmine in the working directory. Run from the project's root.
 */
public class SeleniumExample {

	/**
	 * Lets each check be written as a lambda that may throw SeleniumTestCheckException.
	 */
	interface Check {
		void run() throws SeleniumTestCheckException;
	}

	public static void main(String[] args) {
		String url = new File("example/example.html").toURI().toString();
		SeleniumTestManager manager = new SeleniumTestManager(url, null, null,
				"example/example.properties");
		manager.addTestSection(new SeleniumTestSection() {
			public String getTitle() {
				return "Example page";
			}

			public SeleniumReportSection process(SeleniumTestHandler handler) {
				SeleniumReportSection section = new SeleniumReportSection(getTitle());
				section.setDescription("Checks of " + handler.getUrl());
				SeleniumReportTestCase testCase = new SeleniumReportTestCase("Page content");
				testCase.addReportTestItem(check("Greeting",
						() -> handler.checkElementByIdentifier("greeting", "Hello, Selenium")));
				// Fails: the page still says 'Loading'.
				testCase.addReportTestItem(check("Status is ready",
						() -> handler.checkElementByIdentifier("status", "Ready")));
				testCase.addReportTestItem(check("Details are hidden",
						() -> handler.checkVisibility("details", false)));
				section.addReportTestCase(testCase);
				return section;
			}
		});
		manager.process();
	}

	/**
	 * Any exception other than SeleniumTestCheckException is not caught here and leaves the
	 * section's process.
	 */
	static SeleniumReportTestItem check(String title, Check check) {
		try {
			check.run();
			return new SeleniumReportTestItem(SeleniumTestStatus.OK, title);
		} catch (SeleniumTestCheckException e) {
			SeleniumReportTestItem item = new SeleniumReportTestItem(SeleniumTestStatus.FAILED, title);
			item.addMsg(e.getMessage());
			return item;
		}
	}
}
