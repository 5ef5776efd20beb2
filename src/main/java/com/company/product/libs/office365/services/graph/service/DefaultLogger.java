package com.company.product.libs.office365.services.graph.service;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import org.slf4j.Logger;

/**
 * Hands the Graph client's log to the product loggers: debug messages go to the dump log, and only
 * in debug mode; errors go to the main log and, with their stack, to the exception log.
 */
public class DefaultLogger implements ILogger {

    private final Logger logger;
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    private LoggerLevel loggingLevel;

    public DefaultLogger(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debugMode) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.loggingLevel = debugMode ? LoggerLevel.DEBUG : LoggerLevel.ERROR;
    }

    @Override
    public void setLoggingLevel(LoggerLevel level) {
        this.loggingLevel = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return loggingLevel;
    }

    @Override
    public void logDebug(String message) {
        if (loggingLevel == LoggerLevel.DEBUG) {
            dumpLogger.debug(message);
        }
    }

    @Override
    public void logError(String message, Throwable throwable) {
        logger.error(message);
        if (throwable != null) {
            exceptionLogger.error(message, throwable);
        }
    }
}
