/*
 * A checked exception, so every caller of validate must handle a refused bundle. It holds a
 * message and optionally a cause.
 */
package com.company.product.services.util.maintenance.core.interfaces;

/**
 * An export bundle cannot be imported here.
 */
public class ExportBundleInvalidException extends Exception {

    public ExportBundleInvalidException(String message) {
        super(message);
    }

    public ExportBundleInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
