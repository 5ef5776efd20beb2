package com.company.product.libs.vcloud.service.exception;

import java.io.IOException;

/**
 * A request to the vCloud Director failed. When the director answered, the major code is the
 * HTTP status and the minor code, from its Error document, names the reason (e.g.
 * ENTITY_NOT_FOUND or BUSY_ENTITY); when it could not be reached, the major code is 0 and the
 * cause tells why.
 */
public class VcloudDirectorIoException extends IOException {

    private final int majorErrorCode;
    private final String minorErrorCode;
    private final String vendorSpecificErrorCode;

    public VcloudDirectorIoException(String message) {
        this(message, null);
    }

    public VcloudDirectorIoException(String message, Throwable cause) {
        super(message, cause);
        this.majorErrorCode = 0;
        this.minorErrorCode = null;
        this.vendorSpecificErrorCode = null;
    }

    public VcloudDirectorIoException(int majorErrorCode, String minorErrorCode, String vendorSpecificErrorCode, String message) {
        super(message);
        this.majorErrorCode = majorErrorCode;
        this.minorErrorCode = minorErrorCode;
        this.vendorSpecificErrorCode = vendorSpecificErrorCode;
    }

    public int getMajorErrorCode() {
        return majorErrorCode;
    }

    public String getMinorErrorCode() {
        return minorErrorCode;
    }

    public String getVendorSpecificErrorCode() {
        return vendorSpecificErrorCode;
    }
}
