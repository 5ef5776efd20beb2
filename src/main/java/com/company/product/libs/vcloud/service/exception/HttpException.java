package com.company.product.libs.vcloud.service.exception;

import java.io.IOException;

/**
 * The vCloud Director answered a request with an HTTP status that is not a success.
 */
public class HttpException extends IOException {

    private final int responseCode;

    public HttpException(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
