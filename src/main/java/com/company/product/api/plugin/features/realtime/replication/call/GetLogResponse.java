/*
 * Carries a service's log back to the caller as its file name plus raw bytes; the chained setters
 * let both be filled in one expression.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The log of a service: its file name and content.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetLogResponse extends RealtimeReplicationResponse {

    private String fileName;
    private byte[] data;
}
