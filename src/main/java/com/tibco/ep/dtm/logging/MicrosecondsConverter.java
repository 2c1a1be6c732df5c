package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * Export microseconds for the timestamp on a logged message.
 * For messages that are based on {@link SBLoggingEvent}, the
 * microseconds that were being tracked at the time of event
 * creation will be printed. Otherwise, the microsecond part
 * of the timestamp is computed. This will be accurate to the
 * millisecond but zero for the microseconds.
 */
public class MicrosecondsConverter extends ClassicConverter {
	static final String CONVERSION_WORD = "usecs";
	
	private static final String ZERO = "000000";
	private static final int ZERO_LEN = ZERO.length();

	@Override
	public String convert(ILoggingEvent event) {
		long usecOffset;
		if(event instanceof SBLoggingEvent) {
			usecOffset = ((SBLoggingEvent)event).getMicrosecondOffset();
		} else {
			// Without tracked microseconds, the millisecond part is scaled: a timestamp ending in
			// 123 ms gives 123000.
			usecOffset = (event.getTimeStamp() % 1000L) * 1000L;
		}

		String usecsStr = Long.toString(usecOffset);
		int usecsLen = usecsStr.length();
		// Left-pad to six digits, so 42 becomes "000042". Longer values are returned unchanged.
		if(usecsLen <= ZERO_LEN) {
			return ZERO.substring(0, ZERO_LEN-usecsLen) + usecsStr;
		} else {
			return usecsStr;
		}
	}
}
