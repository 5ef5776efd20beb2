package com.company.product.libs.vcloud.service.exception;

/**
 * The vCloud Director answered a request with an HTTP status that is not a success and without
 * an Error document naming the reason.
 */
public class HttpException extends VcloudDirectorIoException {

    public HttpException(int responseCode, String message) {
        super(responseCode, null, null, message);
    }

    public int getResponseCode() {
        return getMajorErrorCode();
    }
}
