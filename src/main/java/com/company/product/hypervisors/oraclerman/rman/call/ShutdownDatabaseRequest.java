/*
 * Request holding the shutdown command for one database, its matching type and the caller's stop
 * listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

/**
 * Shuts the database down.
 */
public class ShutdownDatabaseRequest extends ExecuteCommandRequest {

    public ShutdownDatabaseRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        // No params are set; command and type come from the same constant.
        setCommand(OracleRmanConstants.COMMAND.SHUTDOWN_DATABASE).setType(OracleRmanConstants.COMMAND.SHUTDOWN_DATABASE.getType()).setStopListener(stopListener);
    }
}
