/*
 * Carries only a message, handed to AutoUpdateManagementException, so any handler of that type
 * also catches this case.
 */
package com.company.product.services.autoupdate.core;

import com.company.product.api.services.autoupdate.AutoUpdateManagementException;

/**
 * The operating system does not support automatic updates. It reaches the API caller as it is.
 */
public class AutoUpdateNotSupportedException extends AutoUpdateManagementException {

    public AutoUpdateNotSupportedException(String message) {
        super(message);
    }
}
