/*
 * Request that carries the control file backup listing command for one database, together with the
 * caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

/**
 * Lists the backups of the control file of the database.
 */
public class GetDatabaseControlFileBackupRequest extends ExecuteCommandRequest {

    public GetDatabaseControlFileBackupRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        // No params are set. The command needs only the database handed to the parent, and its
        // type comes from the same constant.
        setCommand(OracleRmanConstants.COMMAND.GET_DATABASE_CONTROL_FILE_BACKUP).setType(OracleRmanConstants.COMMAND.GET_DATABASE_CONTROL_FILE_BACKUP.getType()).setStopListener(stopListener);
    }
}
