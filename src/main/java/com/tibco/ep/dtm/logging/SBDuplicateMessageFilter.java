package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;

import java.text.MessageFormat;

import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * A Logback TurboFilter which limits duplicate successive output. Successive
 * duplicates are allowed up to a maximum amount (allowedRepetitions), after
 * which no further occurrences will be allowed. When a subsequent
 * non-duplicate occurrence is logged, a message will be issued indicating the
 * number of suppressed messages and the suppressed message in its formatted
 * form, i.e. with the arguments added.
 * <p>
 * The summary message is emitted at the level of the suppressed message.
 * <p>
 * Only the message patterns are compared, arguments and other data are
 * ignored (for performance). See
 * {@link #decide(Marker, Logger, Level, String, Object[], Throwable)}.
 * <p>
 * This implementation is not MDC aware.
 * <p>
 * Configurable:
 * <ul>
 * <li>allowedRepetitions (default: {@value #DEFAULT_ALLOWED_REPETITIONS},
 * minimum: {@value #MIN_ALLOWED_REPETITIONS})</li>
 * </ul>
 * 
 */
public class SBDuplicateMessageFilter extends TurboFilter {

	private static final int MIN_ALLOWED_REPETITIONS = 3;

	private static final int DEFAULT_ALLOWED_REPETITIONS = 5;

	private String currentFormat;
	private String currentMessage;
	private Level currentLevel;
	private Logger currentLogger;
	private int currentRepetitionCount;

	/*
	 * Configurable
	 */

	private int allowedRepetitions = DEFAULT_ALLOWED_REPETITIONS;

	/**
	 * Get the allowed number of repetitions set for this filter.
	 * 
	 * @return The allowed number of repetitions set for this filter
	 */
	public int getAllowedRepetitions() {

		return allowedRepetitions;
	}

	/**
	 * Set the allowed number of repetitions on this filter.
	 * 
	 * @param allowedRepetitions
	 *            The the allowed number of repetitions to set on this filter
	 */
	public void setAllowedRepetitions(int allowedRepetitions) {

		// A value below 3 keeps the previous setting and only reports a warning.
		if (allowedRepetitions < MIN_ALLOWED_REPETITIONS)
			addWarn(MessageFormat.format(
					LoggingMessageBundle.SB_DUPLICATE_FILTER_INVALID_COUNT, allowedRepetitions,
					MIN_ALLOWED_REPETITIONS, this.allowedRepetitions));
		else
			this.allowedRepetitions = allowedRepetitions;
	}

	/**
	 * The level check runs before the lock is taken, so a message dropped by level never counts
	 * toward, or breaks, a run of duplicates.
	 */
	@Override
	public FilterReply decide(Marker marker, Logger logger, Level level, String format,
			Object[] params, Throwable t) {
		/*
		 * Messages without a pattern or below the logger's effective level
		 * are not processed at all.
		 */
		if (format == null || logger.getEffectiveLevel().toInt() > level.levelInt)
			return FilterReply.NEUTRAL;

		synchronized (this) {
			/*
			 * Compare the current with the last logged message to determine if
			 * there is a repeat occurrence. We compare message patterns only,
			 * as arguments are likely to change and event message allocation is
			 * expensive.
			 */
			if (format.equals(currentFormat)) {
				// The first occurrence leaves the count at 0, so with allowedRepetitions 5,
				// occurrences 1 to 6 pass and the 7th is denied. The pattern is compared
				// regardless of logger or level.
				currentRepetitionCount++;
				return currentRepetitionCount > allowedRepetitions ? FilterReply.DENY
						: FilterReply.NEUTRAL;
			}

			/*
			 * Different message, so check to see if we need to issue a summary.
			 */
			if (currentRepetitionCount > allowedRepetitions) {
				// For example, 10 occurrences with allowedRepetitions 5 leave the count at 9. That
				// gives suppressCount 4, and the summary reports 6 as passed.
				final int suppressCount = currentRepetitionCount - allowedRepetitions;

				final Logger savedLogger = currentLogger;
				final Level savedLevel = currentLevel;
				final String savedMessage = currentMessage;

				/*
				 * Set to default amounts for next loop.
				 */
				currentRepetitionCount = 0;

				// The count is reset before the summary is logged because the summary re-enters
				// decide on this thread, and the lock is reentrant. The reset stops that nested
				// call from issuing another summary. The nested call records the summary as
				// current, and the assignments below overwrite it.
				if (savedLevel.equals(Level.ERROR)) {
					savedLogger.error(MessageFormat
							.format(LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
									suppressCount, allowedRepetitions + 1, savedMessage));
				} else if (savedLevel.equals(Level.WARN)) {
					savedLogger.warn(MessageFormat
							.format(LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
									suppressCount, allowedRepetitions + 1, savedMessage));
				} else if (savedLevel.equals(Level.INFO)) {
					savedLogger.info(MessageFormat
							.format(LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
									suppressCount, allowedRepetitions + 1, savedMessage));
				} else if (savedLevel.equals(Level.DEBUG)) {
					savedLogger.debug(MessageFormat
							.format(LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
									suppressCount, allowedRepetitions + 1, savedMessage));
				} else if (savedLevel.equals(Level.TRACE)) {
					savedLogger.trace(MessageFormat
							.format(LoggingMessageBundle.SB_DUPLICATE_FILTER_SUPPRESSED_MESSAGES,
									suppressCount, allowedRepetitions + 1, savedMessage));
				}
			}

			currentRepetitionCount = 0;
			/*
			 * Finally, store the current pattern, message, level, etc.
			 */
			currentFormat = format;
			// Only the first occurrence's arguments are kept, formatted with SLF4J {}
			// substitution, for use in the summary.
			currentMessage = MessageFormatter.arrayFormat(format, params).getMessage();
			currentLevel = level;
			currentLogger = logger;
		} /* synchronized */

		return FilterReply.NEUTRAL;
	}
}
