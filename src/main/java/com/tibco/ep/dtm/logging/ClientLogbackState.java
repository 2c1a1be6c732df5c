/*
 * Supplies client-side defaults for a LogbackState. After the inherited default merge, a root
 * logger that still has no appender gets two console appenders: one writes ERROR events to
 * standard error, and the other writes to standard output through an InverseThresholdFilter built
 * from the same ERROR level. The default root level becomes WARN. When the inherited status
 * logging has added error or warning statuses and the DTM Lifecycle logger has no console
 * appender, the status list is also echoed to standard error.
 */
package com.tibco.ep.dtm.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.joran.spi.ConsoleTarget;
import ch.qos.logback.core.status.Status;

import java.nio.file.Path;

/**
 * Default client LogbackState implementation
 */
class ClientLogbackState extends LogbackState {
    ClientLogbackState(LoggerContext logbackContext,
                       Path logDirectory,
                       String uniqueNamePrefix,
                       ClassLoader classLoader) {
        // The fourth base-class argument is always null for clients; the context, directory,
        // prefix and class loader pass through unchanged.
        super(logbackContext, logDirectory, uniqueNamePrefix, null, classLoader);
    }

    @Override
    protected void mergeWithDefaultConfig() {
        super.mergeWithDefaultConfig();
        // The defaults are added only when the root logger has no appender at this point; if any
        // appender is already attached, neither console appender is added.
        if (!getRootLogger().iteratorForAppenders()
                            .hasNext()) {
            getRootLogger().addAppender(createDefaultErrorAppender());
            getRootLogger().addAppender(createDefaultOutputAppender());
        }
    }

    private Appender<ILoggingEvent> createDefaultErrorAppender() {
        // Create encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        // The context is set before start so the encoder can report problems to this context's
        // status manager, and the encoder is started before the appender that uses it.
        encoder.setContext(getLogbackContext());
        encoder.setPattern(DEFAULT_ROOT_APPENDER_PATTERN);
        encoder.start();

        // Create appender
        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<>();
        ca.setTarget(ConsoleTarget.SystemErr.getName());
        ca.setEncoder(encoder);
        ca.setContext(getLogbackContext());

        // Create/attach filter
        // default behaviour for unfiltered level is to deny
        final ThresholdFilter filter = new ThresholdFilter();
        // ThresholdFilter denies events below ERROR and answers NEUTRAL otherwise, so only ERROR
        // events reach standard error.
        filter.setLevel(Level.ERROR.toString());
        filter.setContext(getLogbackContext());
        filter.start();
        ca.addFilter(filter);

        // Started only after target, encoder, context and filter are set; an appender that is not
        // started drops every event.
        ca.start();

        return ca;
    }

    private Appender<ILoggingEvent> createDefaultOutputAppender() {
        // Create encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(getLogbackContext());
        encoder.setPattern(DEFAULT_ROOT_APPENDER_PATTERN);
        encoder.start();

        // Create appender
        ConsoleAppender<ILoggingEvent> ca = new ConsoleAppender<>();
        ca.setTarget(ConsoleTarget.SystemOut.getName());
        ca.setEncoder(encoder);
        ca.setContext(getLogbackContext());

        // Create/attach filter
        final InverseThresholdFilter filter = new InverseThresholdFilter(Level.ERROR);
        filter.setContext(getLogbackContext());
        filter.start();
        ca.addFilter(filter);

        ca.start();

        return ca;
    }

    @Override
    protected Level getDefaultRootLogLevel() {
        // Clients default the root logger to WARN, so INFO and lower events are dropped unless the
        // configuration changes the level.
        return Level.WARN;
    }

    @Override
    protected void logStatusList() {
        super.logStatusList();

        // Check for error or warn messages to log to the console.
        // Assume these warn messages might occur if no console appender has
        // been configured.
        if (addedErrorOrWarnMessages(0)) {
            // Statuses are printed only when the check finds no console appender on the DTM
            // Lifecycle logger or its parents.
            if (!loggerOrParentHasConsoleAppender(getLogbackContext().getLogger(LoggingCategories.DTM.Lifecycle.toString()))) {
                // Iterates over a copy, so statuses added while printing do not disturb the loop.
                for (Status status : getLogbackContext().getStatusManager()
                        .getCopyOfStatusList()) {
                    final String message = filterStatus(status);
                    // A null from filterStatus skips that status.
                    if (message != null) {
                        StringBuilder sb = new StringBuilder();

                        // Maps the status level to a prefix; any other value leaves the prefix
                        // empty, so the line starts with ": ". For example, a Status.WARN with
                        // message "bad value" prints "WARN: bad value".
                        switch (status.getEffectiveLevel()) {
                        case Status.INFO:
                            sb.append(Level.INFO.toString());
                            break;
                        case Status.WARN:
                            sb.append(Level.WARN.toString());
                            break;
                        case Status.ERROR:
                            sb.append(Level.ERROR.toString());
                            break;
                        default:
                            break;
                        }

                        sb.append(": ");
                        sb.append(message);

                        System.err.println(sb.toString());
                    }
                }
            }
        }
    }
}
