package esac.archive.absi.modules.common.selenium.test;

/**
 * Result of a test item; a test case takes the worst of its items.
 */
public enum SeleniumTestStatus {
	OK, WARNING, FAILED
}
