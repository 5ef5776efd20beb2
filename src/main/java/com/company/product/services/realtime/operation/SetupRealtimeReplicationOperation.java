package com.company.product.services.realtime.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * Real-time Replication setup operation
 *
 */
public class SetupRealtimeReplicationOperation extends Operation {
    /**
     * Constructor.
     *
     * @param uuid The operation UUID
     * @param name The operation name
     * @param progressListener The processor to report completeness (0 .. 100)
     */
    public SetupRealtimeReplicationOperation(String uuid, String name, ProgressListener progressListener) {
        // Only passes its arguments to Operation. This class adds no fields or behaviour of its
        // own.
        super(uuid, name, progressListener);
    }
}
