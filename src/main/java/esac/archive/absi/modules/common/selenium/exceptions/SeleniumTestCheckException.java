/*
 * Checked exception for a failed test check, with an optional message and no cause.
 */
package esac.archive.absi.modules.common.selenium.exceptions;

public class SeleniumTestCheckException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public SeleniumTestCheckException(){}
	
	public SeleniumTestCheckException(String msg ) {
		super(msg);
	}

}
