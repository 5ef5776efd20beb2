/*
 * Signals a license issued for another product version and carries that version, so a caller can
 * report it next to the message.
 */
package com.company.product.services.licensing.license.exceptions;

import lombok.Getter;

/**
 * Thrown when a license was issued for another product version than this one.
 */
public class WrongLicenseVersionException extends LicenseServiceException {

    /**
     * The product version that the license was issued for.
     */
    @Getter
    private final String licenseVersion;

    public WrongLicenseVersionException(String message, String licenseVersion) {
        super(message);
        this.licenseVersion = licenseVersion;
    }
}
