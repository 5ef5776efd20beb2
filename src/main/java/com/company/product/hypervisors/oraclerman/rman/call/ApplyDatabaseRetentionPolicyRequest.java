/*
 * Builds a request for one database that carries the retention policy command and no params.
 * Command and type are read from the same constant, so they always agree.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

/**
 * Deletes the backups that the retention policy of the database makes obsolete.
 */
public class ApplyDatabaseRetentionPolicyRequest extends ExecuteCommandRequest {

    public ApplyDatabaseRetentionPolicyRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        // No params are set, so the command runs as the constant defines it. The caller's stop
        // listener travels with the request.
        setCommand(OracleRmanConstants.COMMAND.APPLY_DATABASE_RETENTION_POLICY).setType(OracleRmanConstants.COMMAND.APPLY_DATABASE_RETENTION_POLICY.getType()).setStopListener(stopListener);
    }
}
