/*
 * Adapts java.util.logging to an SLF4J logger so JUL callers write into it. Records are routed by
 * level: INFO, FINE, SEVERE and WARNING go to info, debug, error and warn, and any other level,
 * such as CONFIG, FINER or FINEST, goes to info. The params overload first resolves msg from the
 * resource bundle when one is named, formats it with MessageFormat, then hands it to JUL, which
 * builds the record that reaches log(LogRecord) if the level is loggable.
 */
package com.company.product.services.util.logging.core;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LoggerWrapper extends Logger {

    private org.slf4j.Logger wrapperLogger;
    private String resourceBundleName;

    public LoggerWrapper(org.slf4j.Logger logger, String name, String resourceBundleName) {
        super(name, resourceBundleName);
        this.wrapperLogger = logger;
        this.resourceBundleName = resourceBundleName;
    }

    @Override
    public void log(LogRecord record) {
        // getMessage returns the raw text without the record's parameters applied, which is why
        // the params overload formats before calling super.
        if (Level.INFO.equals(record.getLevel())) {
            wrapperLogger.info(record.getMessage(), record.getThrown());
        } else if (Level.FINE.equals(record.getLevel())) {
            wrapperLogger.debug(record.getMessage(), record.getThrown());
        } else if (Level.SEVERE.equals(record.getLevel())) {
            wrapperLogger.error(record.getMessage(), record.getThrown());
        } else if (Level.WARNING.equals(record.getLevel())) {
            wrapperLogger.warn(record.getMessage(), record.getThrown());
        } else {
            // other levels are logged as info
            wrapperLogger.info(record.getMessage(), record.getThrown());
        }
    }

    @Override
    public void log(Level level, String msg, Object[] params) {
        // The bundle is consulted only when a bundle name was given and contains msg as a key;
        // otherwise msg itself is used as the MessageFormat pattern.
        if (resourceBundleName != null &&
                getResourceBundle().containsKey(msg)) {
            // msg is a bundle key: format the localized text with the params
            super.log(level, MessageFormat.format(getResourceBundle().getString(msg), params));
        } else {
            super.log(level, MessageFormat.format(msg, params));
        }
    }
}
