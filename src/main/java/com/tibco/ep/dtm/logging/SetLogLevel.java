package com.tibco.ep.dtm.logging;

/**
 * A helper class to allow programmatic setting of logging levels.
 * 
 * @deprecated
 */
@Deprecated
public class SetLogLevel {

	/**
	 * Set the level for a logger.
	 * 
	 * @param loggerName
	 *            The logger name
	 * @param sLevel
	 *            The level string, legal values are TRACE, DEBUG, INFO, WARN,
	 *            ERROR
	 * @deprecated
	 */
	@Deprecated
	public static void setLogLevel(String loggerName, String sLevel) {

		try {
			// Any LoggingException, not just an unrecognized level, triggers the retry at INFO. If
			// that also fails, the error leaves unchecked as InternalErrorException.
			LoggingManager.getManager().setLogLevel(null, loggerName, sLevel);
		} catch (LoggingException ignore) {
			/*
			 * An attempt to set an unrecognized level falls back to INFO
			 * level.
			 */
			try {
				LoggingManager.getManager().setLogLevel(null, loggerName, "INFO"); //$NON-NLS-1$
			} catch (LoggingException e) {
				throw new InternalErrorException(e);
			}
		}
	}
}
