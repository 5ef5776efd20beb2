/*
 * Holds the id of the recovery session to stop, set through a chained setter.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Stops a recovery session of the journal service.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class StopRecoveryRequest extends RealtimeReplicationRequest<StopRecoveryResponse> {

    /**
     * Null until set, because the class has no constructor that fills it.
     */
    private String recoverySessionId;
}
