/*
 * Unchecked sibling of FeatureNotLicensed, thrown for a disallowed value instead of a disallowed
 * action. The constructors pass message and cause straight to RuntimeException.
 */
package com.company.product.services.licensing.core.exception;

/**
 * Thrown when a value that the current license does not allow is asked for.
 */
public class PropertyValueNotLicensed extends RuntimeException {

    public PropertyValueNotLicensed() {
        super();
    }

    public PropertyValueNotLicensed(String message) {
        super(message);
    }

    public PropertyValueNotLicensed(String message, Throwable cause) {
        super(message, cause);
    }

    public PropertyValueNotLicensed(Throwable cause) {
        super(cause);
    }
}
