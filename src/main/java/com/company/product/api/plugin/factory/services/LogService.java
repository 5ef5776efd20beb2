/*
 * Gives a plugin the program's default SLF4J logger.
 */
package com.company.product.api.plugin.factory.services;

import org.slf4j.Logger;

/**
 * Logging that the program hands to a plugin.
 */
public interface LogService {

    Logger getDefaultLogger();
}
