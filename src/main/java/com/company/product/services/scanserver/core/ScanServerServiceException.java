/*
 * Service exception for scan-server operations that may carry a REASON from
 * ScanServerServiceConstants. Constructors taking a REASON store it, and the REASON-only one also
 * uses its localized description as the message. The other constructors leave reason null, so
 * callers must handle a missing reason.
 */
package com.company.product.services.scanserver.core;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.scanserver.ScanServerServiceConstants;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ScanServerServiceException extends GenericServiceException {

    @Getter
    private ScanServerServiceConstants.REASON reason = null;

    public ScanServerServiceException() {
        super();
    }

    public ScanServerServiceException(String message) {
        super(message);
    }

    public ScanServerServiceException(Throwable cause) {
        // Delegates with a null reason.
        this(cause, null);
    }

    public ScanServerServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScanServerServiceException(ScanServerServiceConstants.REASON reason) {
        // String.valueOf turns a null description into the text "null" instead of passing null to
        // the superclass.
        super(String.valueOf(reason.getDescription()));
        this.reason = reason;
    }

    public ScanServerServiceException(Throwable cause, ScanServerServiceConstants.REASON reason) {
        super(cause);
        this.reason = reason;
    }

    public ScanServerServiceException(String message, ScanServerServiceConstants.REASON reason) {
        super(message);
        this.reason = reason;
    }
}
