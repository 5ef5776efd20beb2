/*
 * Wraps the availability check command for one database in a request, with no params and no stop
 * listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

/**
 * Connects RMAN to the database, whose banner tells whether it is started, mounted or open.
 */
public class CheckDatabaseAvailabilityRequest extends ExecuteCommandRequest {

    public CheckDatabaseAvailabilityRequest(OracleRmanDatabase database) {
        super(database);
        // The type is taken from the command constant itself, so the two can't drift apart.
        setCommand(OracleRmanConstants.COMMAND.CHECK_DATABASE_AVAILABILITY).setType(OracleRmanConstants.COMMAND.CHECK_DATABASE_AVAILABILITY.getType());
    }
}
