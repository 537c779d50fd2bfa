package esac.archive.absi.modules.common.selenium.exceptions;

/**
 * Unchecked exception for a failed wait, lookup or file operation.
 */
public class SeleniumException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SeleniumException(String msg) {
		super(msg);
	}

	public SeleniumException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
