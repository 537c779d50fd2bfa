/*
 * Lists the three report output formats: XML, HTML and wiki markup.
 */
package esac.archive.absi.modules.common.selenium.output;

public enum SeleniumOutputReportType {
	XML, HTML, REDMINE_WIKI
}
