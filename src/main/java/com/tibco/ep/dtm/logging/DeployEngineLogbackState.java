/*
 * Extends the engine logback state for deployed nodes. After the inherited default merge, it
 * always attaches two file appenders to the root logger, both under a bootstrap folder of the
 * output log directory. One writes ERROR events to a .err file, and the other writes to a .out
 * file through an InverseThresholdFilter built from ERROR. Both appenders also pass events through
 * InitAndShutdownEventFilter, which drops events from a fixed set of DTM logger names. The output
 * directory and file name prefix given to the constructor fix both file paths.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Logback state for the Engine when running in a deployed environment.
 */
class DeployEngineLogbackState extends EngineLogbackState {

    // Categories denied by the default appenders' InitAndShutdownEventFilter.
    static Set<String> SUPPRESSED_CATEGORIES = new HashSet<>();
    static {
        // Matching is by exact logger name, so child loggers of these categories are not
        // suppressed.
        SUPPRESSED_CATEGORIES.add(LoggingCategories.DTM.JavaRuntime.toString());
        SUPPRESSED_CATEGORIES.add(LoggingCategories.DTM.Engine.toString());
        SUPPRESSED_CATEGORIES.add(LoggingCategories.DTM.HighAvailabilityDistribution.toString());
        SUPPRESSED_CATEGORIES.add(LoggingCategories.DTM.Runtime.toString());
        SUPPRESSED_CATEGORIES.add(LoggingCategories.DTM.SharedMemory.toString());
    }

    /**
     * {0} is the output log directory and {1} the file name prefix; a directory logs and prefix
     * eng give logs/bootstrap/eng.out here and logs/bootstrap/eng.err below.
     */
    private static final String DEFAULT_ROOT_OUTPUT_APPENDER_FILE_NAME_TEMPLATE = "{0}/bootstrap/{1}.out";
    private static final String DEFAULT_ROOT_ERROR_APPENDER_FILE_NAME_TEMPLATE = "{0}/bootstrap/{1}.err";

    private final Path outputLogDirectory;
    private final String outputLogFileNamePrefix;

    DeployEngineLogbackState(LoggerContext logbackContext,
                             Path logDirectory,
                             String uniqueNamePrefix,
                             Path outputLogDirectory,
                             String outputLogFileNamePrefix,
                             Path logbackConfigFolder,
                             ClassLoader classLoader,
                             PrintStream originalSystemOut,
                             PrintStream originalSystemErr,
                             NativeConsoleController nativeConsoleController) {

        super(logbackContext,
              logDirectory,
              uniqueNamePrefix,
              logbackConfigFolder,
              classLoader,
              originalSystemOut,
              originalSystemErr,
              nativeConsoleController);

        // These checks run only when assertions are enabled; otherwise the values are stored as
        // given.
        assert outputLogDirectory != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,
                                                                 "outputLogDirectory");
        assert outputLogFileNamePrefix != null : MessageFormat.format(LoggingMessageBundle.LOGGING_NULL_VALUE,
                                                                      "outputLogFileNamePrefix");
        // The directory must already exist and be writable; the bootstrap subfolder itself is not
        // checked.
        assert Files.isDirectory(outputLogDirectory) && Files.isWritable(outputLogDirectory) : MessageFormat.format(LoggingMessageBundle.LOGBACK_STATE_INVALID_FOLDER,
                                                                                                                    outputLogDirectory);

        this.outputLogDirectory = outputLogDirectory;
        this.outputLogFileNamePrefix = outputLogFileNamePrefix;
    }

    @Override
    protected void mergeWithDefaultConfig() {
        super.mergeWithDefaultConfig();

        // Added without checking for existing root appenders, so these files are written in
        // addition to any appenders already on the root logger.
        getRootLogger().addAppender(createDefaultErrorAppender());
        getRootLogger().addAppender(createDefaultOutputAppender());
    }

    private Appender<ILoggingEvent> createDefaultErrorAppender() {
        // Create encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(getLogbackContext());
        encoder.setPattern(DEFAULT_ROOT_APPENDER_PATTERN);
        encoder.start();

        // Create appender
        FileAppender<ILoggingEvent> fa = new FileAppender<ILoggingEvent>();
        fa.setFile(MessageFormat.format(DEFAULT_ROOT_ERROR_APPENDER_FILE_NAME_TEMPLATE,
                                        outputLogDirectory,
                                        outputLogFileNamePrefix));
        fa.setEncoder(encoder);
        fa.setContext(getLogbackContext());

        // Create/attach filters

        // First a level filter
        final ThresholdFilter tFilter = new ThresholdFilter();
        // Filters run in order: ThresholdFilter denies anything below ERROR and returns NEUTRAL
        // otherwise, letting InitAndShutdownEventFilter decide next; a DENY from either filter
        // drops the event.
        tFilter.setLevel(Level.ERROR.toString());
        tFilter.setContext(getLogbackContext());
        tFilter.start();
        fa.addFilter(tFilter);

        // Add the init/shutdown filter
        final InitAndShutdownEventFilter isFilter = new InitAndShutdownEventFilter();
        isFilter.start();
        fa.addFilter(isFilter);

        // Starting the FileAppender opens the target file; events reach it only once it has
        // started.
        fa.start();
        return fa;
    }

    private Appender<ILoggingEvent> createDefaultOutputAppender() {
        // Create encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(getLogbackContext());
        encoder.setPattern(DEFAULT_ROOT_APPENDER_PATTERN);
        encoder.start();

        // Create appender
        FileAppender<ILoggingEvent> fa = new FileAppender<ILoggingEvent>();
        fa.setFile(MessageFormat.format(DEFAULT_ROOT_OUTPUT_APPENDER_FILE_NAME_TEMPLATE,
                                        outputLogDirectory,
                                        outputLogFileNamePrefix));
        fa.setEncoder(encoder);
        fa.setContext(getLogbackContext());

        // Create/attach filters

        // First a level filter
        final InverseThresholdFilter itFilter = new InverseThresholdFilter(Level.ERROR);
        // Built from ERROR, the same cut-off the error appender uses, and followed by the same
        // category filter.
        itFilter.setContext(getLogbackContext());
        itFilter.start();
        fa.addFilter(itFilter);

        // Add the init/shutdown filter
        final InitAndShutdownEventFilter isFilter = new InitAndShutdownEventFilter();
        isFilter.start();
        fa.addFilter(isFilter);

        fa.start();
        return fa;
    }

    /**
     * An inner class, so each instance belongs to a DeployEngineLogbackState; it reads only the
     * shared static SUPPRESSED_CATEGORIES set.
     */
    public class InitAndShutdownEventFilter extends Filter<ILoggingEvent> {
        @Override
        public FilterReply decide(ILoggingEvent event) {
            // Any name in the set is denied; a null logger name is not found in the set and falls
            // through.
            if (SUPPRESSED_CATEGORIES.contains(event.getLoggerName())) {
                return FilterReply.DENY;
            }
            // NEUTRAL defers to any later filter; as this is the last filter on both default
            // appenders, the event is then written.
            return FilterReply.NEUTRAL;
        }
    }
}
