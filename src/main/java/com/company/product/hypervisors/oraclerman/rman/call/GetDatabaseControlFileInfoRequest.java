/*
 * Request holding the control file info command for one database, its matching type and the
 * caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

/**
 * Reads the checkpoint SCNs of the data files from the control file and from the file headers.
 */
public class GetDatabaseControlFileInfoRequest extends ExecuteCommandRequest {

    public GetDatabaseControlFileInfoRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        // No params are needed, and both command and type are read from one constant, so they
        // always match.
        setCommand(OracleRmanConstants.COMMAND.GET_DATABASE_CONTROL_FILE_INFO).setType(OracleRmanConstants.COMMAND.GET_DATABASE_CONTROL_FILE_INFO.getType()).setStopListener(stopListener);
    }
}
