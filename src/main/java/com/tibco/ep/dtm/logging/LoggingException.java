/*
 * Checked exception with the same rules: a null message becomes an empty string, and toString
 * returns only the message.
 */
package com.tibco.ep.dtm.logging;

public class LoggingException extends Exception {

	private static final long serialVersionUID = 1936419827016541863L;

	public LoggingException(String message) {
		super(message == null ? "" : message);
	}
	
	public LoggingException(String message, Throwable cause) {
		super(message == null ? "" : message, cause);
	}
	
	public LoggingException(Throwable cause) {
		super(cause);
	}
	
	@Override
	public String toString() {
		return getMessage();
	}

}
