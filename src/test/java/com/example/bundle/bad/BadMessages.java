package com.example.bundle.bad;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * A caller's message bundle whose MessageBundle.properties breaks every rule once.
 */
public class BadMessages extends MessageBundle {
	public static String ONE;
	public static String TWO;
	public static String THREE;
	public static String FOUR;
}
