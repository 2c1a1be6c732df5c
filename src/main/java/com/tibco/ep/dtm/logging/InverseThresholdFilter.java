package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.text.MessageFormat;

/**
 * This class is named for the ThresholdFilter which it is inverse to.  A message is denied processing
 * if the event level is greater than or equal to the specified level. A message is neutral (passed to
 * remaining filters and ultimately output if no filters deny it) if the event level is less than specified
 * level. 
 */
public class InverseThresholdFilter extends Filter<ILoggingEvent> {
	private Level level = Level.DEBUG;

	public InverseThresholdFilter() {
	}
	
	InverseThresholdFilter(Level level) {
		this.level = level;
	}
	
	@Override
	public FilterReply decide(ILoggingEvent event) {
		// A filter that has not started passes every event through unfiltered.
		if (!isStarted()) 
			return FilterReply.NEUTRAL;
		// With the default DEBUG, DEBUG, INFO, WARN and ERROR are denied, and only TRACE goes on
		// as NEUTRAL.
		if (event.getLevel().isGreaterOrEqual(level)) 
			return FilterReply.DENY;
		else 
			return FilterReply.NEUTRAL;
	}
	
	  /**
	   * Used by auto-configuration via an XML file; an unknown level keeps the current one.
	   **/
	public void setLevel(String level) {
		Level wantLevel = Level.toLevel(level);
		// Level.toLevel falls back to DEBUG for unknown names, so the round trip rejects them.
		// Lowercase names such as "info" are rejected too, because toString() is uppercase.
		if (wantLevel.toString().equals(level)) {
			this.level = Level.toLevel(level);
		} else {
			addWarn(MessageFormat.format(LoggingMessageBundle.INVERSE_THRESHOLD_FILTER_INVALID_LEVEL, level, this.level.toString()));
		}
	}
	  
	  Level getLevel() {
		  return level;
	  }
	  
	  @Override
	  public void start() {
		  // The filter stays stopped, and passes everything, while level is null.
		  if (level != null)
			  super.start();
	  }
}
