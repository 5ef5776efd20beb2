/*
 * rpo is a boxed Integer, so it can be null, and unboxing a null value throws
 * NullPointerException.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The current recovery point objective, in seconds.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class GetCurrentRpoResponse extends RealtimeReplicationResponse {

    private Integer rpo;
}
