/*
 * Extends GenericServiceException instead of RuntimeException. The four constructors hand their
 * message and cause unchanged to the parent, giving callers the usual message and cause
 * combinations.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Thrown when a tenant asks for more license units than the master license has left.
 */
public class LicenseNotEnoughUnits extends GenericServiceException {

    public LicenseNotEnoughUnits() {
        super();
    }

    public LicenseNotEnoughUnits(String message) {
        super(message);
    }

    public LicenseNotEnoughUnits(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseNotEnoughUnits(Throwable cause) {
        super(cause);
    }
}
