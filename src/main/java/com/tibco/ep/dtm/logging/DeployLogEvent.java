package com.tibco.ep.dtm.logging;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.event.Level;

/**
 * A single log event, parsed from or formatted as a deployment log line of the
 * form:
 * 
 * <pre>
 *   yyyy-MM-dd HH:mm:ss.uuuuuu+zzzz [process:thread] LEVEL logger: message
 * </pre>
 */
public final class DeployLogEvent {

    static final String DATE_TIME_FORMAT_STR = "yyyy-MM-dd HH:mm:ssZ";
    
    /**
     * A date-time to whole seconds, then exactly six microsecond digits, then a signed four-digit
     * zone offset; the time part looks like 12:00:05.000123+0100.
     */
    private static final String TIME_STAMP_PATTERN_STR = "(" + "\\d{4}-\\d{2}-\\d{2}" + " " + "\\d{2}:\\d{2}:\\d{2}" + ")"
            + "\\." + // '.'
            "(" + "\\d{6}" + ")" + "([-+]\\d{4})";

    /**
     * Both groups are greedy, so with several colons inside the brackets the process ID takes
     * everything up to the last colon.
     */
    private static final String THREAD_PID_PATTERN_STR = "\\[(.+):(.+)\\]";
    private static final String LEVEL_PATTERN_STR = "(ERROR|WARN|INFO|DEBUG|TRACE)";
    /**
     * Lines whose logger name contains characters other than letters, digits and dots do not
     * match.
     */
    private static final String LOGGER_PATTERN_STR = "([a-zA-Z0-9.]+)";
    private static final String MESSAGE_PATTERN_STR = "(.+)";

    /**
     * The " +" after the level accepts the padding from %-5level, so "WARN" followed by two spaces
     * still matches.
     */
    private static final String EVENT_PATTERN_STR = "^" + TIME_STAMP_PATTERN_STR + " " + THREAD_PID_PATTERN_STR + " "
            + LEVEL_PATTERN_STR + " +" + LOGGER_PATTERN_STR + ": " + MESSAGE_PATTERN_STR + "$";

    /**
     * These numbers follow the order of capturing groups in EVENT_PATTERN_STR; adding a group
     * there shifts every later one.
     */
    private static final int DATE_TIME_GROUP = 1;
    private static final int MICROSECONDS_GROUP = 2;
    private static final int TIME_ZONE_GROUP = 3;
    private static final int PROCESS_ID_GROUP = 4;
    private static final int THREAD_ID_GROUP = 5;
    private static final int LEVEL_GROUP = 6;
    private static final int LOGGER_NAME_GROUP = 7;
    private static final int MESSAGE_GROUP = 8;
    private static Pattern EVENT_PATTERN;

    static {
        try {
            EVENT_PATTERN = Pattern.compile(EVENT_PATTERN_STR);
        } catch (PatternSyntaxException e) {
            throw new InternalErrorException(e);
        }
    }

    /**
     * The log event time expressed as Unix time in seconds -- seconds since 1970.
     */
    private final long timeStampSeconds;

    /**
     * The log event timestamp's microsecond offset.
     */
    private final int timeStampMicrosecondOffset;

    /**
     * The log event's process ID.
     */
    private final String processID;

    /**
     * The log event's thread ID.
     */
    private final String threadID;

    /**
     * The log event's level.
     */
    private final Level level;

    /**
     * The log event's logger name.
     */
    private final String loggerName;

    /**
     * The log event's message.
     */
    private final String message;

    /**
     * Creates a log event out of the given log event fields.
     * 
     * @param timeStampSeconds           the log event time expressed as Unix time
     *                                   in seconds -- seconds since 1970.
     * @param timeStampMicrosecondOffset the log event timestamp's microsecond
     *                                   offset.
     * @param processID                  the log event's process ID.
     * @param threadID                   the log event's thread ID.
     * @param level                      the log event's level.
     * @param loggerName                 the log event's logger name.
     * @param message                    the log event's message.
     */
    DeployLogEvent(long timeStampSeconds,
                   int timeStampMicrosecondOffset,
                   String processID,
                   String threadID,
                   String level,
                   String loggerName,
                   String message) {
        assert processID != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "processID");
        assert threadID != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "threadID");
        assert level != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "level");
        assert loggerName != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "loggerName");
        assert message != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "message");

        this.timeStampSeconds = timeStampSeconds;
        this.timeStampMicrosecondOffset = timeStampMicrosecondOffset;
        this.processID = processID;
        this.threadID = threadID;
        this.level = parseLevelString(level);
        this.loggerName = loggerName;
        this.message = message;
    }

    /**
     * Creates a log event out of the given log line string, which is expected to be
     * in the format shown in the class description.
     * 
     * @throws IllegalArgumentException if the given logLine is not a valid log line
     */
    public DeployLogEvent(String logLine) throws IllegalArgumentException {
        assert logLine != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE, "logLine");

        Matcher m = EVENT_PATTERN.matcher(logLine);
        if (!m.matches()) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.DEPLOY_LOG_EVENT_INVALID_INPUT,
                                                                    logLine));
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT_STR);
            // The zone group is appended so the "Z" in the format can parse it. The parsed time
            // has whole seconds, so dividing by 1000 drops nothing.
            timeStampSeconds = format.parse(m.group(DATE_TIME_GROUP) + m.group(TIME_ZONE_GROUP))
                                     .getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException(MessageFormat.format(LoggingMessageBundle.DEPLOY_LOG_EVENT_INVALID_INPUT,
                                                                    logLine),
                                               e);
        }
        // The pattern always supplies exactly six digits, so the value lies in 0 to 999999 and
        // parseInt cannot fail.
        timeStampMicrosecondOffset = Integer.parseInt(m.group(MICROSECONDS_GROUP));
        processID = m.group(PROCESS_ID_GROUP);
        threadID = m.group(THREAD_ID_GROUP);
        level = parseLevelString(m.group(LEVEL_GROUP));
        loggerName = m.group(LOGGER_NAME_GROUP);
        message = m.group(MESSAGE_GROUP);
    }

    /**
     * @return The log event time expressed as Unix time in seconds -- seconds since
     *         1970.
     */
    public long getTimeStampSeconds() {
        return timeStampSeconds;
    }

    /**
     * @return The log event timestamp's microsecond offset.
     */
    public int getTimeStampMicrosecondOffset() {
        return timeStampMicrosecondOffset;
    }

    /**
     * @return The log event's process ID.
     */
    public String getProcessID() {
        return processID;
    }

    /**
     * @return The log event's thread ID.
     */
    public String getThreadID() {
        return threadID;
    }

    /**
     * @return The log event's level.
     */
    public Level getLevel() {
        return level;
    }

    /**
     * @return The log event's logger name.
     */
    public String getLoggerName() {
        return loggerName;
    }

    /**
     * @return The log event's message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return true if the log event's level is error
     */
    public boolean isErrorLevel() {
        return level.equals(Level.ERROR);
    }

    /**
     * @return true if the log event's level is warn
     */
    public boolean isWarnLevel() {
        return level.equals(Level.WARN);
    }

    /**
     * @return true if the log event's level is info
     */
    public boolean isInfoLevel() {
        return level.equals(Level.INFO);
    }

    /**
     * @return true if the log event's level is debug
     */
    public boolean isDebugLevel() {
        return level.equals(Level.DEBUG);
    }

    /**
     * @return true if the log event's level is trace
     */
    public boolean isTraceLevel() {
        return level.equals(Level.TRACE);
    }

    /**
     * @return the log event as a String, formatted as a deployment log line
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT_STR);
        // Formatted in the JVM's default time zone, so the printed offset can differ from the
        // parsed one while the instant stays the same.
        String dateStr = format.format(new Date(timeStampSeconds * 1000));
        int dateStrLen = dateStr.length();

        // The last five characters are the zone offset, and the microseconds go in between. For
        // example, "12:00:05+0100" with 123 becomes "12:00:05.000123+0100".
        sb.append(dateStr.substring(0, dateStrLen - 5));
        sb.append(String.format(".%06d", timeStampMicrosecondOffset));
        sb.append(dateStr.substring(dateStrLen - 5));
        sb.append(" [");
        sb.append(processID);
        sb.append(':');
        sb.append(threadID);
        sb.append("] ");
        // Padded to five characters like %-5level, so the output parses back through
        // EVENT_PATTERN.
        sb.append(String.format("%-5s", level.toString()));
        sb.append(' ');
        sb.append(loggerName);
        sb.append(": ");
        sb.append(message);

        return sb.toString();
    }

    /**
     * Exact, case-sensitive match on the level name; any other string, including null, returns
     * null.
     */
    private Level parseLevelString(String levelStr) {
        for (Level level : Level.values()) {
            if (level.toString()
                     .equals(levelStr)) {
                return level;
            }
        }

        return null;
    }
}
