/*
 * Request for the control file restore command on one database. It takes a single backup piece
 * name as its param and carries the caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.CollectionUtils;

/**
 * Restores the control file of the database from the given backup piece and mounts the database
 * with it.
 */
public class RestoreDatabaseControlFileRequest extends ExecuteCommandRequest {

    public RestoreDatabaseControlFileRequest(OracleRmanDatabase database, String backupPiece, StopListener stopListener) {
        super(database);
        // The backup piece goes in as given and is the only param. Nothing here checks it for null
        // or blank.
        setCommand(OracleRmanConstants.COMMAND.RESTORE_DATABASE_CONTROL_FILE)
                .setType(OracleRmanConstants.COMMAND.RESTORE_DATABASE_CONTROL_FILE.getType())
                .setParams(CollectionUtils.arl(backupPiece))
                .setStopListener(stopListener);
    }
}
