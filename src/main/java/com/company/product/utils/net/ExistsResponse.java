/*
 * Collects the result of a URL existence check; the Lombok setters return this, so results are
 * built in one chain. A contentLength of -1 means the size is unknown, and an httpCode of 0 means
 * no final response was reached.
 */
package com.company.product.utils.net;

import java.net.URL;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether a URL names something that can be downloaded: the final URL after redirects, the size
 * it announces, or the HTTP status or error that stopped the check.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExistsResponse {
    private boolean exists;
    private int httpCode;
    private String httpMessage;
    private Throwable exception;
    private URL targetUrl;
    private long contentLength = -1;
}
