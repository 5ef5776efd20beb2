/*
 * Checked exception for any error status from the cluster. Job failures and timeouts reuse it with
 * codes 500 and 408, and the message reads, for example, HTTP 404: LUN x is not mapped to any
 * initiator group.
 */
package com.company.product.lib.netapp.exception;

import lombok.Getter;

/**
 * The ONTAP REST API answered with an error: its HTTP status code and the message it gave.
 */
@Getter
public class NetAppApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpResponseCode;

    private final String httpResponseMessage;

    public NetAppApiException(int httpResponseCode, String httpResponseMessage) {
        super("HTTP " + httpResponseCode + ": " + httpResponseMessage);
        this.httpResponseCode = httpResponseCode;
        this.httpResponseMessage = httpResponseMessage;
    }
}
