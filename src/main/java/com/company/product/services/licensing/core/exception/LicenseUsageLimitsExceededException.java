/*
 * Keeps the list it is given and also puts the list's text into the message. A log line therefore
 * shows the per-type figures, and callers can still read them as objects through the getter.
 */
package com.company.product.services.licensing.core.exception;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.util.List;

import lombok.Getter;

/**
 * Thrown when the units in use don't fit the limits of a new license. It carries the usage and the
 * new limit of every unit type in use.
 */
public class LicenseUsageLimitsExceededException extends GenericServiceException {

    @Getter
    private final List<ProtectedUsageLimitInfo> protectedItemInfos;

    public LicenseUsageLimitsExceededException(List<ProtectedUsageLimitInfo> protectedItemInfos) {
        // The list is turned into text once, when the exception is built. Later changes to the
        // list show through the getter but not in the message.
        super("The units in use exceed the limits of the license: " + protectedItemInfos);
        this.protectedItemInfos = protectedItemInfos;
    }
}
