package com.company.product.libs.vcloud.service.exception;

/**
 * The vCloud Director rejected a request with an Error document; its major code is the HTTP
 * status, and its minor code names the reason, e.g. ENTITY_NOT_FOUND or BUSY_ENTITY.
 */
public class VcloudDirectorIoException extends HttpException {

    private final String minorErrorCode;

    private final String vendorSpecificErrorCode;

    public VcloudDirectorIoException(int majorErrorCode, String minorErrorCode, String vendorSpecificErrorCode, String message) {
        super(majorErrorCode, message);
        this.minorErrorCode = minorErrorCode;
        this.vendorSpecificErrorCode = vendorSpecificErrorCode;
    }

    public int getMajorErrorCode() {
        return getResponseCode();
    }

    public String getMinorErrorCode() {
        return minorErrorCode;
    }

    public String getVendorSpecificErrorCode() {
        return vendorSpecificErrorCode;
    }
}
