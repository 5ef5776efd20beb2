/*
 * Declares a logging facade that also raises events for the SOURCE enum. The plain methods take
 * message text with placeholder arguments, and the l7 methods take a message key. The Options
 * overloads add a prefix that names the items the line is about. Each calling thread keeps its own
 * prefix, and the setLogPrefix, replaceLogPrefix and resetLogPrefix calls change that prefix.
 */
package com.company.product.services.util.logging;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.EventGenerator;

import java.io.OutputStream;

import org.slf4j.Logger;

/**
 * Logs to a named log and raises events. The l7 methods take a message key and its arguments;
 * the others take text, or a key when the text names one.
 */
public interface Alerter<SOURCE extends Enum> extends EventGenerator<SOURCE> {

    /**
     * The logger that ordinary lines are written to.
     */
    Logger getLogger();

    /**
     * A second logger; alerters built by AbstractAlerterFactory get the logger named "Exception"
     * here.
     */
    Logger getExceptionLogger();

    /**
     * A stream whose lines are written to the log with the given severity. Closing it writes the
     * last line.
     */
    OutputStream getOutputStream(PlatformEventConstants.SEVERITY severity);

    /**
     * The log prefix of the calling thread.
     */
    String getLogPrefix();

    void setLogPrefix(String logPrefix);

    void setLogPrefix(Options options);

    void replaceLogPrefix(Options options);

    void resetLogPrefix();

    void debug(String message, Object... args);

    void info(String message);

    void info(String message, Object... args);

    void info(Options options, String message, Object... args);

    void info(Throwable t);

    void warn(String message);

    void warn(String message, Object... args);

    void warn(Options options, String message, Object... args);

    void warn(Throwable t);

    void error(String message);

    void error(String message, Object... args);

    void error(Throwable t);

    void l7debug(String key, Object... args);

    void l7info(String key, Object... args);

    void l7info(Options options, String key, Object... args);

    void l7warn(String key, Object... args);

    void l7warn(Options options, String key, Object... args);

    void l7error(String key, Object... args);

    void l7error(Options options, String key, Object... args);

    /**
     * Takes the severity as an argument, where the other l7 methods fix it in their names.
     */
    void l7(PlatformEventConstants.SEVERITY severity, Options options, String key, Object... args);
}
