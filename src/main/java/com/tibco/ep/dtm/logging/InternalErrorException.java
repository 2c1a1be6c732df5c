/*
 * Unchecked exception whose message constructors turn null into an empty string and whose toString
 * returns only the message.
 */
package com.tibco.ep.dtm.logging;

public class InternalErrorException  extends RuntimeException {

	private static final long serialVersionUID = 1936419827016541863L;

	public InternalErrorException(String message) {
		super(message == null ? "" : message);
	}
	
	public InternalErrorException(String message, Throwable cause) {
		super(message == null ? "" : message, cause);
	}
	
	public InternalErrorException(Throwable cause) {
		// Throwable takes the message from cause.toString(), or null when the cause is null.
		super(cause);
	}
	
	@Override
	public String toString() {
		return getMessage();
	}

}
