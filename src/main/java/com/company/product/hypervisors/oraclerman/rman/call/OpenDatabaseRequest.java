/*
 * Request holding the open command for one database, its matching type and the caller's stop
 * listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

/**
 * Opens the database after a recovery, with a new incarnation.
 */
public class OpenDatabaseRequest extends ExecuteCommandRequest {

    public OpenDatabaseRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        // No params are set; command and type come from one constant.
        setCommand(OracleRmanConstants.COMMAND.OPEN_DATABASE).setType(OracleRmanConstants.COMMAND.OPEN_DATABASE.getType()).setStopListener(stopListener);
    }
}
