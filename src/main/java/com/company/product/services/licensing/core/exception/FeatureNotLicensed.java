/*
 * Unchecked, so it can leave any method without a throws clause. Each constructor passes its
 * message and cause straight to RuntimeException.
 */
package com.company.product.services.licensing.core.exception;

/**
 * Thrown when an action that the current license does not allow is called.
 */
public class FeatureNotLicensed extends RuntimeException {

    public FeatureNotLicensed() {
        super();
    }

    public FeatureNotLicensed(String message) {
        super(message);
    }

    public FeatureNotLicensed(String message, Throwable cause) {
        super(message, cause);
    }

    public FeatureNotLicensed(Throwable cause) {
        super(cause);
    }
}
