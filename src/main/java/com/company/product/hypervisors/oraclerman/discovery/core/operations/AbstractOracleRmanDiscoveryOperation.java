/*
 * Abstract Spring-wired base for the Oracle RMAN discovery operations, adding the item and
 * database services and one shared step that keeps a database in line with its item.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for Oracle RMAN discovery operations. Subclasses reach the discovery item and database
 * services through these injected protected fields.
 */
public abstract class AbstractOracleRmanDiscoveryOperation extends AbstractDiscoveryOperation {

    @Autowired
    protected OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;

    @Autowired
    protected OracleRmanDatabaseService oracleRmanDatabaseService;

    /**
     * The database of an item follows the item's name, host and SID; an item without a database
     * is left alone.
     */
    protected void updateDatabaseNameAndUuid(OracleRmanDiscoveryItem di) {
        // A null result means no database is linked, and nothing is written.
        OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
        if (database != null) {
            // The uuid is recomputed from the current host and SID, so a changed host or SID gives
            // the database a new uuid and with it a new license identifier.
            database.setName(di.getName()).setUuid(OracleRmanUtils.createDatabaseUuid(di.getHost(), di.getDatabaseSid()));
            gr.save(database);
        }
    }
}
