/*
 * Describes a request to lock a transporter host for processing: the lock owner, the reason, and
 * flags for exclusivity, binding to the calling thread and waking the transporter. It can be built
 * empty with chained setters or in one call.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class LockTransporterForProcessingRequest {

    private TransporterHost transporterHost;
    private LockOwner owner;
    private LockingConstants.LOCK_REASON lockReason;
    private boolean exclusive;
    private boolean bindToThread;
    private boolean wakeupTransporter;

    /**
     * Takes the six values in field order; unlike the empty constructor, which leaves every flag
     * false, it makes the caller choose each flag.
     */
    public LockTransporterForProcessingRequest(
            TransporterHost transporterHost,
            LockOwner owner,
            LockingConstants.LOCK_REASON lockReason,
            boolean exclusive,
            boolean bindToThread,
            boolean wakeupTransporter) {
        this.transporterHost = transporterHost;
        this.owner = owner;
        this.lockReason = lockReason;
        this.exclusive = exclusive;
        this.bindToThread = bindToThread;
        this.wakeupTransporter = wakeupTransporter;
    }
}
