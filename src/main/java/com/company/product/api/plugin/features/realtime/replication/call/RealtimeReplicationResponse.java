/*
 * The base of every real-time replication answer, which its subclasses extend.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.Constants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The answer of the I/O filter daemon or the journal service to a request: whether it
 * succeeded, and the error when it did not.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RealtimeReplicationResponse {

    /**
     * False by default, so a response whose success was never set reads as failed.
     */
    private boolean successful;
    /**
     * Null when the call succeeded; errorMessage adds free text to it.
     */
    private Constants.ERROR error;
    private String errorMessage;
}
