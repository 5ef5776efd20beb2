/*
 * LicensingApiServiceImpl throws this through its message constructor whenever it refuses a
 * serialize request.
 */
package com.company.product.api.licensing;

/**
 * Checked exception that the LicensingApiService calls throw; a failure's cause is kept.
 */
public class LicensingApiServiceException extends Exception {

    public LicensingApiServiceException(String message) {
        super(message);
    }

    public LicensingApiServiceException(Throwable cause) {
        super(cause);
    }
}
