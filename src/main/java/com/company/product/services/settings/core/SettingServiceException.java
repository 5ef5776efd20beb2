/*
 * Exception for failures reading or saving settings. Its four constructors pass straight to
 * GenericServiceException.
 */
package com.company.product.services.settings.core;

import com.company.product.services.core.service.GenericServiceException;

public class SettingServiceException extends GenericServiceException {

    public SettingServiceException() {
        super();
    }

    public SettingServiceException(String message) {
        super(message);
    }

    public SettingServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SettingServiceException(Throwable cause) {
        super(cause);
    }
}
