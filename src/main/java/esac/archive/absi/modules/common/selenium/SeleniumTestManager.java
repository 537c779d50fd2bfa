package esac.archive.absi.modules.common.selenium;

import esac.archive.absi.modules.common.selenium.output.SeleniumOutputHandler;
import esac.archive.absi.modules.common.selenium.report.SeleniumReportSection;
import esac.archive.absi.modules.common.selenium.report.SeleniumTestReport;
import esac.archive.absi.modules.common.selenium.test.SeleniumTestSection;
import esac.archive.absi.modules.common.selenium.utils.SeleniumUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.openqa.selenium.WebDriver;

/**
 * This class helps to check web pages using Selenium.
 * 
 * We can check a set of pages executing a set of tests (provided by
 * {@link SeleniumTestSection}) and then a report will be generated (in XML,
 * html or redmine wiki).
 * 
 * <p>
 * 
 * You will require to configure the test only providing an URL where the WEB
 * will be deployed and the tests to run.
 * 
 * <p>
 * 
 * The test, optionally, can be configured using a set of properties (using a
 * properties file).
 * 
 * <p>
 * 
 * A report will be generated using the given base name.
 * 
 * The properties file can contain the following parameters:
 * 
 * <pre>
 * # URL where the app is deployed.
 * SELENIUM_URL
 * 
 * # Title of the report to be generated.
 * SELENIUM_REPORT_TITLE
 * 
 * # Output report file name base.
 * SELENIUM_REPORT_OUTPUT_FILE_BASE_NAME
 * </pre>
 *
 */
public class SeleniumTestManager {

	/**
	 * URL
	 */
	private static final String PROPERTY_SELENIUM_URL = "SELENIUM_URL";

	/**
	 * Name of the title if we are generating a report using xml o html
	 * format..
	 */
	private static final String PROPERTY_SELENIUM_REPORT_TITLE = "SELENIUM_REPORT_TITLE";

	/**
	 * Name of the property to set the name of the output file in case we
	 * are producing a report (in xml o html format)..
	 */
	private static final String PROPERTY_SELENIUM_REPORT_OUTPUT_FILE_BASE_NAME = "SELENIUM_REPORT_OUTPUT_FILE_BASE_NAME";

	/**
	 * Default title if no title is found (and a report in xml o html format
	 * is generated).
	 */
	private static final String DEFAULT_SELENIUM_REPORT_TITLE = "Selenium Report";

	/**
	 * Default name in case no name is given...
	 */
	private static final String DEFAULT_SELENIUM_REPORT_BASE_NAME = "selenium_report_";

	/**
	 * List of sections
	 */
	private List<SeleniumTestSection> testsSections;

	/**
	 * Output handlers (to create the report).
	 */
	private List<SeleniumOutputHandler> outputHandlers;

	/**
	 * Report to be generated.
	 */
	private SeleniumTestReport report;

	/**
	 * Helper to execute the test checks against the WEB page.
	 */
	private SeleniumTestHandler seleniumTestHandler;

	/**
	 * Main constructor. The URL, title and report name base are read from
	 * the properties loaded from a resource (or a file).
	 * 
	 * @param resourceOrFileProperties
	 */
	public SeleniumTestManager(String resourceOrFileProperties) {
		// Passing nulls makes every value come from the properties, or from the defaults where one
		// exists.
		start(null, null, null, resourceOrFileProperties);
	}

	/**
	 * Constructor with all the parameters; the ones given as null are taken
	 * from the properties (or defaulted).
	 * 
	 * @param url
	 * @param title
	 * @param reportFileNameBase
	 * @param resourceOrFileProperties
	 */
	public SeleniumTestManager(String url, String title,
			String reportFileNameBase, String resourceOrFileProperties) {
		start(url, title, reportFileNameBase, resourceOrFileProperties);
	}

	/**
	 * Initialize the properties and test manager.
	 * 
	 * @param url
	 * @param title
	 * @param reportFileNameBase
	 * @param resourceOrFileProperties
	 */
	private void start(String url, String title, String reportFileNameBase,
			String resourceOrFileProperties) {

		// Loaded first because the URL, title and report base name all fall back to it; each
		// getter accepts null properties.
		Properties properties = SeleniumUtils
				.tryLoadProperties(resourceOrFileProperties);


		// Throws IllegalArgumentException before any field is set when no URL is given or found,
		// so construction fails.
		String seleniumUrl = getSeleniumUrl(url, properties);
		String seleniumTitle = getSeleniumTitle(title, properties);
		String seleniumReportFileNameBase = getSeleniumReportFileNameBase(
				reportFileNameBase, properties);

		this.testsSections = new ArrayList<SeleniumTestSection>();

		// The output handlers are built from the base name here, before any section runs.
		this.outputHandlers = SeleniumUtils
				.getOutputHandlers(seleniumReportFileNameBase);
		this.report = new SeleniumTestReport(seleniumTitle);

		SeleniumDonwloadProperties downloadProperties = SeleniumUtils
				.findDownloadProperties(properties);

		// The handler receives the whole properties object as well as the URL and the download
		// settings.
		this.seleniumTestHandler = new SeleniumTestHandler(seleniumUrl,
				properties, downloadProperties);
	}

	/**
	 * Get the URL of the WEB to be checked.
	 * We will use 'url' or 'url' from the properties. URL is mandatory so, if
	 * it is not found, an exception will be thrown.
	 * 
	 * @param url
	 * @param properties
	 * @return
	 */
	private String getSeleniumUrl(String url, Properties properties) {
		// An explicit argument always wins over the properties.
		if (url != null) {
			return url;
		}

		if (properties == null) {
			throw new IllegalArgumentException(
					"No URL found. No properties found. URL is mandatory");
		}

		url = properties.getProperty(PROPERTY_SELENIUM_URL);
		if (url == null) {
			throw new IllegalArgumentException("No URL found in properties.");
		}
		return url;
	}

	/**
	 * Get the title of the generated report. If no title is found a default
	 * one is given.
	 * 
	 * We use 'title' when it is not null or the one found in the
	 * properties. If no one is found, it will be defaulted.
	 * 
	 * @param title
	 * @param properties
	 * @return
	 */
	private String getSeleniumTitle(String title, Properties properties) {
		if (title != null) {
			return title;
		}

		if (properties == null) {
			return DEFAULT_SELENIUM_REPORT_TITLE;
		}

		title = properties.getProperty(PROPERTY_SELENIUM_REPORT_TITLE);
		if (title == null) {
			return DEFAULT_SELENIUM_REPORT_TITLE;
		}

		return title;
	}

	/**
	 * Return the report name base. If no name is given (no name or no
	 * properties), a default one will be generated ('selenium_report_'
	 * followed by a unique time string).
	 * 
	 * @param reportFileNameBase
	 * @param properties
	 * @return
	 */
	private String getSeleniumReportFileNameBase(String reportFileNameBase,
			Properties properties) {
		if (reportFileNameBase != null) {
			return reportFileNameBase;
		}

		if (properties == null) {
			// The default base is 'selenium_report_' followed by the value of
			// SeleniumUtils.getUniqueTime().
			return DEFAULT_SELENIUM_REPORT_BASE_NAME
					+ SeleniumUtils.getUniqueTime();
		}

		reportFileNameBase = properties
				.getProperty(PROPERTY_SELENIUM_REPORT_OUTPUT_FILE_BASE_NAME);
		if (reportFileNameBase == null) {
			return DEFAULT_SELENIUM_REPORT_BASE_NAME
					+ SeleniumUtils.getUniqueTime();
		}

		return reportFileNameBase;
	}

	/**
	 * Add a test sections (this sections contains a set of tests which will
	 * be applied to the selected WEB page.
	 * 
	 * @param test
	 */
	public void addTestSection(SeleniumTestSection test) {
		// Sections run in insertion order; a section added twice runs twice.
		testsSections.add(test);
	}

	public void removeTestSection(SeleniumTestSection test) {
		// Removes only the first equal entry when a section was added more than once.
		testsSections.remove(test);
	}
	
	public void clear(){
		// Only the sections are cleared; results already in the report stay and are written again
		// by the next process().
		testsSections.clear();		
	}
	
	
	/**
	 * Processes the sections in {@link #testsSections} in order, adding each
	 * result to the report. A failing section is skipped. The report is
	 * always written at the end.
	 */
	public void process() {
		try {
			// Adding or removing sections while this loop runs may throw
			// ConcurrentModificationException.
			for (SeleniumTestSection test : testsSections) {
				System.out.println("****Starts section: " + test.getTitle());
				try {
					// An exception from process is caught, and that section is left out of the
					// report, with its stack trace on standard error.
					SeleniumReportSection reportSection = test
							.process(seleniumTestHandler);
					report.addSection(reportSection);
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(
						"****Ends section: " + test.getTitle() + "\n");
			}

			// Runs only when the loop completes, and the report is still written if it throws.
			seleniumTestHandler.finish();
		} finally {
			// In finally, so whatever was collected is written even when the loop or finish()
			// throws.
			writeReport();
		}
	}

	/**
	 * Return the web driver used by {@link #seleniumTestHandler}.
	 * 
	 * @return
	 */
	protected WebDriver getDriver() {
		return seleniumTestHandler.getDriver();
	}

	private void writeReport() {
		// Each handler has its own try, so an IOException from one format does not stop the
		// others; if start() throws, end() is not called for that handler.
		for (SeleniumOutputHandler handler : outputHandlers) {
			try {
				handler.start();
				handler.printTestResult(report);
				handler.end();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
