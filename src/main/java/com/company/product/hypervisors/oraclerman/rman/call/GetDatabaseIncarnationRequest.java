/*
 * Request holding the incarnation listing command for one database, its matching type and the
 * caller's stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;

/**
 * Lists the incarnations of the database.
 */
public class GetDatabaseIncarnationRequest extends ExecuteCommandRequest {

    public GetDatabaseIncarnationRequest(OracleRmanDatabase database, StopListener stopListener) {
        super(database);
        // The listing takes no params; command and type come from the same constant.
        setCommand(OracleRmanConstants.COMMAND.GET_DATABASE_INCARNATION).setType(OracleRmanConstants.COMMAND.GET_DATABASE_INCARNATION.getType()).setStopListener(stopListener);
    }
}
