package com.tibco.ep.dtm.logging;

/**
 * Simple bridge to the Native Logging capabilities.
 */
public interface NativeLogBridge {
	
	/**
	 * Restores console output; does nothing here.
	 */
	public static void restoreConsoleOutput() { }

	/**
	 * Starts capturing Native log events for the Java Engine.
	 * 
	 * @throws LoggingException
	 *             Thrown if configuration fails.
	 */
	public void start() throws LoggingException;

	/**
	 * Blocks until some number of Native log events is available, then consumes
	 * all log events that are available.
	 * 
	 * @return Logging events currently available.
	 * @throws LoggingException
	 *             Thrown if reading fails.
	 */
	public NativeLogEvent[] read() throws LoggingException;
	
	/**
	 * Called to indicate that log events have been logged.
	 */
	public void eventsLogged();

	/**
	 * Stop capturing Native log events.
	 */
	public void stop();
	
	/**
	 * Called when logger level changes.
	 * 
	 * @param categoryCode 
	 *            Native category code.
	 * @param level 
	 *            New logging level.
	 */
	public void onLevelChange(int categoryCode, int level);
}
