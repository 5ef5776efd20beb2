/*
 * Request for the reset incarnation command, with the target incarnation key as its only param and
 * the caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.CollectionUtils;

/**
 * Makes the given incarnation the current one of the database.
 */
public class ResetDatabaseIncarnationRequest extends ExecuteCommandRequest {

    public ResetDatabaseIncarnationRequest(OracleRmanDatabase database, Long incarnation, StopListener stopListener) {
        super(database);
        // String.valueOf writes the key as decimal text, so 7 becomes "7". A null key becomes
        // "null" rather than failing here.
        setCommand(OracleRmanConstants.COMMAND.RESET_DATABASE_INCARNATION)
                .setType(OracleRmanConstants.COMMAND.RESET_DATABASE_INCARNATION.getType())
                .setParams(CollectionUtils.arl(String.valueOf(incarnation)))
                .setStopListener(stopListener);
    }
}
