/*
 * Report writer contract: start opens the output, printTestResult writes one report, end closes
 * it, and getReportFilePath gives the file.
 */
package esac.archive.absi.modules.common.selenium.output;

import esac.archive.absi.modules.common.selenium.report.SeleniumTestReport;

import java.io.IOException;

public interface SeleniumOutputHandler {
	
	public void start() throws IOException;
	
	public void printTestResult(SeleniumTestReport seleniumTestReport);
		
	public void end();

	public String getReportFilePath();

}
