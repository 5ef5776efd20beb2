/*
 * Turns alerter calls into SLF4J log lines. The message text is either looked up as a localized
 * key or formatted with SLF4J placeholders. It then gets the user tag and the current prefix and
 * goes to the logger at the level that matches the severity. Subclasses supply the two loggers and
 * say how to resolve an item's vid and the current user's tag. The prefix lives in one static
 * ThreadLocal, so it must be cleared with resetLogPrefix when the work ends, or a reused thread
 * keeps it.
 */
package com.company.product.services.util.logging;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The logging half of an alerter. Each line is written as "userInfo [prefix] message"; the
 * prefix is kept per thread and shared by every alerter, so a job's prefix marks all the lines
 * that its thread writes. Exceptions go to the exception log with their trace and to this
 * alerter's log as one line.
 */
public abstract class AbstractAlerter<SOURCE extends Enum> implements Alerter<SOURCE> {

    /**
     * A message key: dotted words without spaces, e.g. "services.job.reset.schedule".
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]+(\\.[A-Za-z0-9_\\-]+)+");

    private static final ThreadLocal<String> LOG_PREFIX = new ThreadLocal<>();

    private final Logger logger;
    private final Logger exceptionLogger;

    /**
     * The two loggers may be the same instance; logException then writes each exception once, with
     * its trace.
     */
    protected AbstractAlerter(Logger logger, Logger exceptionLogger) {
        this.logger = logger;
        this.exceptionLogger = exceptionLogger;
    }

    /**
     * The vid that names the item in a log prefix.
     */
    protected abstract String resolveItemVid(Object prefixTarget);

    /**
     * The tag of the current user put before each line.
     */
    protected abstract String logGetUserInfo();

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    // prefix

    @Override
    public String getLogPrefix() {
        return LOG_PREFIX.get();
    }

    @Override
    public void setLogPrefix(String logPrefix) {
        // Empty counts as no prefix: the slot is removed rather than set, so getLogPrefix returns
        // null, never an empty string.
        if (logPrefix == null || logPrefix.isEmpty()) {
            LOG_PREFIX.remove();
        } else {
            LOG_PREFIX.set(logPrefix);
        }
    }

    @Override
    public void setLogPrefix(Options options) {
        // Null options clear the prefix; otherwise Options builds it, using resolveItemVid to name
        // items.
        setLogPrefix(options == null ? null : options.toPrefix(this::resolveItemVid));
    }

    @Override
    public void replaceLogPrefix(Options options) {
        // Behaves exactly like setLogPrefix(Options): the old prefix is overwritten, not saved for
        // later.
        setLogPrefix(options);
    }

    @Override
    public void resetLogPrefix() {
        LOG_PREFIX.remove();
    }

    // plain messages

    @Override
    public void debug(String message, Object... args) {
        // Checked first so that the key lookup or formatting is skipped when debug is off; the
        // other levels leave that check to the logger.
        if (logger.isDebugEnabled()) {
            logger.debug(line(null, format(message, args)), throwableOf(args));
        }
    }

    @Override
    public void info(String message) {
        // The one-argument forms skip write and pass no throwable, but the text still goes through
        // format, so a key is localized.
        logger.info(line(null, localize(message)));
    }

    @Override
    public void info(String message, Object... args) {
        // A Throwable as the last argument is also handed to the logger as the exception, so its
        // trace is written below the line.
        write(PlatformEventConstants.SEVERITY.INFO, null, format(message, args), throwableOf(args));
    }

    @Override
    public void info(Options options, String message, Object... args) {
        write(PlatformEventConstants.SEVERITY.INFO, options, format(message, args), throwableOf(args));
    }

    @Override
    public void info(Throwable t) {
        // The trace goes to the exception log and a one-line summary to this alerter's log, both
        // at INFO.
        logException(Level.INFO, t, exceptionLogger, logger);
    }

    @Override
    public void warn(String message) {
        logger.warn(line(null, localize(message)));
    }

    @Override
    public void warn(String message, Object... args) {
        write(PlatformEventConstants.SEVERITY.WARNING, null, format(message, args), throwableOf(args));
    }

    @Override
    public void warn(Options options, String message, Object... args) {
        write(PlatformEventConstants.SEVERITY.WARNING, options, format(message, args), throwableOf(args));
    }

    @Override
    public void warn(Throwable t) {
        logException(Level.WARN, t, exceptionLogger, logger);
    }

    @Override
    public void error(String message) {
        logger.error(line(null, localize(message)));
    }

    @Override
    public void error(String message, Object... args) {
        write(PlatformEventConstants.SEVERITY.ERROR, null, format(message, args), throwableOf(args));
    }

    @Override
    public void error(Throwable t) {
        logException(Level.ERROR, t, exceptionLogger, logger);
    }

    // localized messages

    @Override
    public void l7debug(String key, Object... args) {
        if (logger.isDebugEnabled()) {
            // Always treats the text as a key, unlike debug, which looks up only text shaped like
            // a key.
            logger.debug(line(null, Lang.get(key, args)));
        }
    }

    @Override
    public void l7info(String key, Object... args) {
        l7(PlatformEventConstants.SEVERITY.INFO, null, key, args);
    }

    @Override
    public void l7info(Options options, String key, Object... args) {
        l7(PlatformEventConstants.SEVERITY.INFO, options, key, args);
    }

    @Override
    public void l7warn(String key, Object... args) {
        l7(PlatformEventConstants.SEVERITY.WARNING, null, key, args);
    }

    @Override
    public void l7warn(Options options, String key, Object... args) {
        l7(PlatformEventConstants.SEVERITY.WARNING, options, key, args);
    }

    @Override
    public void l7error(String key, Object... args) {
        l7(PlatformEventConstants.SEVERITY.ERROR, null, key, args);
    }

    @Override
    public void l7error(Options options, String key, Object... args) {
        l7(PlatformEventConstants.SEVERITY.ERROR, options, key, args);
    }

    @Override
    public void l7(PlatformEventConstants.SEVERITY severity, Options options, String key, Object... args) {
        // Localized messages never pass a throwable, even when the last argument is one.
        write(severity, options, Lang.get(key, args), null);
    }

    @Override
    public OutputStream getOutputStream(final PlatformEventConstants.SEVERITY severity) {
        // Each call gives a new stream, which keeps the prefix the calling thread has at that
        // moment.
        return new LineOutputStream(severity);
    }

    // helpers

    /**
     * A key with arguments, or a key alone, is looked up; other text is formatted with the SLF4J
     * placeholders "{}".
     */
    private String format(String message, Object[] args) {
        // Only dotted text without spaces counts as a key: "services.job.reset.schedule" is looked
        // up with the arguments, while "Job {} started" is formatted.
        if (message != null && KEY_PATTERN.matcher(message).matches()) {
            return Lang.get(message, args);
        }
        // With no arguments the text is returned as it is, so a literal "{}" stays in the line.
        if (args == null || args.length == 0) {
            return message;
        }
        return MessageFormatter.arrayFormat(message, args).getMessage();
    }

    private String localize(String message) {
        return format(message, null);
    }

    private static Throwable throwableOf(Object[] args) {
        // Only the last position is checked; a Throwable anywhere else is just a format argument.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    private String line(Options options, String message) {
        // Options given to one call set the prefix of that line only and leave the thread's prefix
        // unchanged.
        return lineWithPrefix(options == null ? getLogPrefix() : options.toPrefix(this::resolveItemVid), message);
    }

    /**
     * The prefix is joined to the message with no separator, so it has to end with its own space.
     * With user tag "admin", prefix "[job 7] " and message "done", the line is "admin [job 7]
     * done".
     */
    private String lineWithPrefix(String prefix, String message) {
        StringBuilder sb = new StringBuilder();
        String userInfo = logGetUserInfo();
        if (userInfo != null && !userInfo.isEmpty()) {
            sb.append(userInfo).append(' ');
        }
        if (prefix != null) {
            sb.append(prefix);
        }
        return sb.append(message).toString();
    }

    private void write(PlatformEventConstants.SEVERITY severity, Options options, String message, Throwable t) {
        writeLine(severity, line(options, message), t);
    }

    private void writeLine(PlatformEventConstants.SEVERITY severity, String text, Throwable t) {
        // DEBUG, INFO and WARNING map to their own levels; ERROR and any other severity go to
        // error.
        switch (severity) {
            case DEBUG:
                logger.debug(text, t);
                break;
            case INFO:
                logger.info(text, t);
                break;
            case WARNING:
                logger.warn(text, t);
                break;
            default:
                logger.error(text, t);
                break;
        }
    }

    /**
     * Writes the trace to the exception log and one line naming the exception to the default
     * log, both at the given level. A null logger is skipped.
     */
    protected static void logException(Level level, Throwable t, Logger exceptionLogger, Logger defaultLogger) {
        if (t == null) {
            return;
        }
        // Reads the ThreadLocal directly because the method is static; no user tag is added on
        // this path.
        String prefix = LOG_PREFIX.get() == null ? "" : LOG_PREFIX.get();
        if (exceptionLogger != null) {
            // The text is the prefix plus the Throwable's toString, that is its class name and
            // message.
            log(exceptionLogger, level, prefix + t, t);
        }
        // When both loggers are the same instance the summary is skipped, so the exception appears
        // only once.
        if (defaultLogger != null && defaultLogger != exceptionLogger) {
            log(defaultLogger, level, prefix + t, null);
        }
    }

    private static void log(Logger logger, Level level, String text, Throwable t) {
        // Each Log4j level goes to the SLF4J method at or below it: FATAL and ERROR to error, WARN
        // to warn, INFO to info, DEBUG to debug, and TRACE or ALL to trace.
        if (level.isMoreSpecificThan(Level.ERROR)) {
            logger.error(text, t);
        } else if (level.isMoreSpecificThan(Level.WARN)) {
            logger.warn(text, t);
        } else if (level.isMoreSpecificThan(Level.INFO)) {
            logger.info(text, t);
        } else if (level.isMoreSpecificThan(Level.DEBUG)) {
            logger.debug(text, t);
        } else {
            logger.trace(text, t);
        }
    }

    /**
     * Buffers bytes up to each line end and writes the line to the log.
     */
    private class LineOutputStream extends OutputStream {

        private final PlatformEventConstants.SEVERITY severity;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Captured on the thread that creates the stream, so lines written later from any thread
         * carry that prefix; the user tag, by contrast, is read anew for each line.
         */
        private final String prefix = getLogPrefix();

        LineOutputStream(PlatformEventConstants.SEVERITY severity) {
            this.severity = severity;
        }

        @Override
        public synchronized void write(int b) {
            // A newline ends the line and carriage returns are dropped, so "a\r\n" logs "a"; a
            // blank line is not logged at all.
            if (b == '\n') {
                flushLine();
            } else if (b != '\r') {
                // Bytes are gathered and decoded one whole line at a time, so a multibyte UTF-8
                // character split across write calls is joined again.
                buffer.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            // lines are written at their end, so a partial line waits
        }

        @Override
        public synchronized void close() {
            // Writes any text after the last newline, so it does not stay in the buffer.
            flushLine();
        }

        private void flushLine() {
            if (buffer.size() == 0) {
                return;
            }
            // The bytes are taken before reset, because reset empties the buffer.
            String text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            buffer.reset();
            writeLine(severity, lineWithPrefix(prefix, text), null);
        }
    }
}
