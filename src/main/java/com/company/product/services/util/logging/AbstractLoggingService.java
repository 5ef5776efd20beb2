/*
 * Starts Log4j from a configuration file or class-path resource, then sends System.out and
 * System.err into two named SLF4J loggers, one line at a time. Printed output thus ends up in the
 * same logs as everything else. getLoggerByName only hands the name on to LoggerFactory.
 */
package com.company.product.services.util.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets Log4j up and hands out the named loggers that the alerters write to.
 */
public abstract class AbstractLoggingService {

    public static Logger getLoggerByName(String name) {
        return LoggerFactory.getLogger(name);
    }

    /**
     * Reads the Log4j configuration from the file, or from the class path when there is no such
     * file, then sends what is printed to the standard streams to the two named loggers.
     */
    protected static void setupLog4j(String configPath, String outLoggerName, String errLoggerName) {
        File file = new File(configPath);
        // A real file wins over a class-path resource of the same path; when neither exists, Log4j
        // is not initialized here.
        if (file.isFile()) {
            Configurator.initialize(null, file.getAbsolutePath());
        } else {
            URL url = AbstractLoggingService.class.getClassLoader().getResource(configPath);
            if (url != null) {
                Configurator.initialize(null, url.toString());
            }
        }
        // The original streams are kept so that the redirecting streams can fall back to them
        // while a logger is doing its own output.
        PrintStream originalOut = System.out;
        PrintStream originalErr = System.err;
        // Standard output is logged at info and standard error at error. Each line is logged when
        // its newline arrives.
        System.setOut(new PrintStream(new LoggerOutputStream(getLoggerByName(outLoggerName), false, originalOut), true));
        System.setErr(new PrintStream(new LoggerOutputStream(getLoggerByName(errLoggerName), true, originalErr), true));
    }

    /**
     * Writes each line to the logger. A line printed while the logger itself is printing goes to
     * the original stream, so an appender that writes to the console cannot loop.
     */
    private static class LoggerOutputStream extends OutputStream {

        /**
         * Static, so the out and err streams share it: while either one is logging on a thread,
         * anything that thread prints to either stream goes straight to that stream's original.
         */
        private static final ThreadLocal<Boolean> WRITING = new ThreadLocal<>();

        private final Logger logger;
        private final boolean error;
        private final PrintStream original;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        LoggerOutputStream(Logger logger, boolean error, PrintStream original) {
            this.logger = logger;
            this.error = error;
            this.original = original;
        }

        @Override
        public void write(int b) {
            // Checked before the buffer lock, so a print made by the logger itself never reaches
            // the buffer being flushed.
            if (Boolean.TRUE.equals(WRITING.get())) {
                original.write(b);
                return;
            }
            synchronized (buffer) {
                // Carriage returns are dropped, and a newline with nothing buffered logs nothing.
                // Text without a newline waits in the buffer.
                if (b == '\n') {
                    flushLine();
                } else if (b != '\r') {
                    buffer.write(b);
                }
            }
        }

        private void flushLine() {
            if (buffer.size() == 0) {
                return;
            }
            String line = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            buffer.reset();
            // Set only around the logger call and removed in finally, so a failing appender does
            // not leave the thread's output bypassing the logger.
            WRITING.set(Boolean.TRUE);
            try {
                if (error) {
                    logger.error(line);
                } else {
                    logger.info(line);
                }
            } finally {
                WRITING.remove();
            }
        }
    }
}
