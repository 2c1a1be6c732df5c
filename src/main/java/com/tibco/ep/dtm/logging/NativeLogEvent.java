package com.tibco.ep.dtm.logging;

/**
 * Native log events.
 */
public class NativeLogEvent {
	
	// Levels.
	public static final int LEVEL_OFF   = 0; // Logging disabled
	/**
	 * Values ascend with severity. NativeEventLogger maps 1 to 4 onto Logback DEBUG, INFO, WARN
	 * and ERROR, and produces LEVEL_OFF only when sending levels to the native side.
	 */
	public static final int LEVEL_DEBUG = 1; // Debug output
	public static final int LEVEL_INFO  = 2; // Informational messages
	public static final int LEVEL_WARN  = 3; // Warnings and recoverable errors
	public static final int LEVEL_FATAL = 4; // Fatal errors
	
	// Categories.
	public static final int SYSTEM_SERVICES        = (1 << 0);
	/**
	 * Each category is a distinct single bit, from 1 (1 << 0) up to 67108864 (1 << 26), so all are
	 * positive ints. NativeEventLogger looks up whole codes, so a value with several bits set
	 * matches no category.
	 */
	public static final int EVENT_DISTRIBUTION_BUS = (1 << 1);
	public static final int OBJECT_SERVICES        = (1 << 2);
	public static final int SYSTEM_MANAGEMENT      = (1 << 3);
	public static final int FLUSHER                = (1 << 4);
	public static final int DEPLOY                 = (1 << 5);
	public static final int TIMER                  = (1 << 6);
	public static final int PERSISTENCE            = (1 << 7);
	public static final int DISTRIBUTION           = (1 << 8);
	public static final int CODE_GENERATION        = (1 << 9);
	public static final int EXCEPTIONS             = (1 << 10);
	public static final int KTVMMGR                = (1 << 11);
	public static final int STORE                  = (1 << 12);
	public static final int BREAKPOINT             = (1 << 13);
	public static final int JAVA                   = (1 << 14);
	public static final int SYSTEM_COORDINATOR     = (1 << 15);
	public static final int ENGINE                 = (1 << 16);
	public static final int ALLOCATOR              = (1 << 17);
	public static final int THREAD_KEY             = (1 << 18);
	public static final int DISCOVERY              = (1 << 19);
	public static final int DISTRIBUTION_DISC      = (1 << 20);
	public static final int DISTRIBUTION_PDU       = (1 << 21);
	public static final int USER                   = (1 << 22);
	public static final int DEADLOCK               = (1 << 23);
	public static final int SECURITY               = (1 << 24);
	public static final int DESIGN_CENTER          = (1 << 25);
	public static final int AUDIT                  = (1 << 26);

	private final long timestampMilliseconds;
	private final int microsecondOffset;
	private final int level;
	private final int categoryCode;
	private final String threadID;
	private final String processID;
	private final String message;
	private final String messageFieldName;
	/**
	 * Stored as given, not copied. A varargs call with no arguments gives an empty array, and an
	 * explicit null stays null.
	 */
	private final Object[] messageArgs;
	
	/**
	 * Construct an event with a plain message.
	 */
	public NativeLogEvent(long timestampMilliseconds, int microsecondOffset, int level, int categoryCode, String threadID,
			String processID, String message, Object...messageArgs) {
	
		this.timestampMilliseconds = timestampMilliseconds;
		this.microsecondOffset = microsecondOffset;
		this.level = level;
		this.categoryCode = categoryCode;
		this.threadID = threadID;
		this.processID = processID;
		this.message = message;
		// Always null here, which makes NativeEventLogger treat the event as a plain message.
		this.messageFieldName = null;
		this.messageArgs = messageArgs;
	}
	
	/**
	 * Construct an event whose message is a message bundle field.
	 */
	public NativeLogEvent(boolean ignored, long timestampMilliseconds, int microsecondOffset, int level, int categoryCode, String threadID,
			String processID, String messageFieldName, Object...messageArgs) {
	
		// The boolean exists only to tell the constructors apart. Without it both would have the
		// same parameter types and could not coexist.
		this.timestampMilliseconds = timestampMilliseconds;
		this.microsecondOffset = microsecondOffset;
		this.level = level;
		this.categoryCode = categoryCode;
		this.threadID = threadID;
		this.processID = processID;
		// Always null here. The non-null field name sends the event through bundle lookup, where
		// it must be a class name, a dot and a public static String field.
		this.message = null;
		this.messageFieldName = messageFieldName;
		this.messageArgs = messageArgs;
	}
	
	/**
	 * Get the message timestamp in milliseconds.
	 * 
	 * @return The message timestamp in milliseconds
	 */
	public long getTimeStampMilliseconds() {
		
		return timestampMilliseconds;
	}
	
	/**
	 * Get the offset from the timestamp in microseconds.
	 * 
	 * @return The offset from the timestamp in microseconds
	 */
	public int getMicrosecondOffset() {
		
		return microsecondOffset;
	}
	
	/**
	 * Get the level.
	 * 
	 * @return The level
	 */
	public int getLevel() {
		
		return level;
	}
	
	/**
	 * Get the category code.
	 * 
	 * @return The category
	 */
	public int getCategoryCode() {

		return categoryCode;
	}
	
	/**
	 * Get the thread ID.
	 * 
	 * @return The thread ID
	 */
	public String getThreadID() {
		
		return threadID;
	}
	
	/**
	 * Get the process ID.
	 * 
	 * @return The process ID
	 */
	public String getProcessID() {
		
		return processID;
	}
	
	/**
	 * Get the message field name for message bundle events, null otherwise.
	 * 
	 * @return The message field name for message bundle events, null otherwise.
	 */
	public String getMessageFieldName() {
		
		return messageFieldName;
	}
	
	/**
	 * Get the message for plain message events, null otherwise.
	 * 
	 * @return The message for plain message events, null otherwise.
	 */
	public String getMessage() {
		
		return message;
	}
	
	/**
	 * Get the message arguments.
	 * 
	 * @return The message arguments
	 */
	public Object[] getMessageArgs() {
		
		return messageArgs;
	}
}
