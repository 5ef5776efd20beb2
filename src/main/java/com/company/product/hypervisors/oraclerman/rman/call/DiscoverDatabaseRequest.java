/*
 * Request carrying the fixed discovery command for one database, with no params and no stop
 * listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

/**
 * Reads the name, log mode, version, size and time zone of the database.
 */
public class DiscoverDatabaseRequest extends ExecuteCommandRequest {

    public DiscoverDatabaseRequest(OracleRmanDatabase database) {
        super(database);
        // The command constant supplies both the command and its type.
        setCommand(OracleRmanConstants.COMMAND.DISCOVER_DATABASE).setType(OracleRmanConstants.COMMAND.DISCOVER_DATABASE.getType());
    }
}
