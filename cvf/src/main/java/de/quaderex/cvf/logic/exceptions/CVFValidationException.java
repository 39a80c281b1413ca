package de.quaderex.cvf.logic.exceptions;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class CVFValidationException extends Exception {

	/**
	 * Public constructor
	 * 
	 * @param errormessage
	 */
	public CVFValidationException(String errormessage) {
		super(errormessage);
	}

	/**
	 * Public constructor
	 * 
	 * @param errormessage
	 * @param cause
	 */
	public CVFValidationException(String errormessage, Throwable cause) {
		super(errormessage, cause);
	}
}
