package com.example.bundle;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * A caller's message bundle, filled from the MessageBundle.properties beside it.
 */
public class ExampleMessages extends MessageBundle {
	static {
		MessageBundle.initializeMessages(ExampleMessages.class);
	}

	public static String DISK_FULL;
	public static String READY;
	public static String SLOW;
	public static final String CONSTANT = "kept";
}
