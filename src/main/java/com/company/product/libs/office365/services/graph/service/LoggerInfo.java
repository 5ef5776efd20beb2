/*
 * Holds three SLF4J loggers and a debug flag, all fixed when built; Lombok generates the getters
 * and a constructor taking them in field order.
 */
package com.company.product.libs.office365.services.graph.service;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.slf4j.Logger;

/**
 * The loggers a Graph client writes to: the main log, the dump log that takes whole requests and
 * responses in debug mode, and the log of exceptions.
 */
@Getter
@AllArgsConstructor
public class LoggerInfo {

    private final Logger logger;
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    private final boolean debugMode;
}
