/*
 * Builds a request for the backup listing of one database. It sets only the command and its
 * matching type, so it carries no params and no stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

/**
 * Lists the backups of the database.
 */
public class DiscoverSavepointRequest extends ExecuteCommandRequest {

    public DiscoverSavepointRequest(OracleRmanDatabase database) {
        super(database);
        setCommand(OracleRmanConstants.COMMAND.DISCOVER_SAVEPOINT).setType(OracleRmanConstants.COMMAND.DISCOVER_SAVEPOINT.getType());
    }
}
