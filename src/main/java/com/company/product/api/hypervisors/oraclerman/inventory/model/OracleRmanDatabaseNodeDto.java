/*
 * Inventory node for one Oracle RMAN database: version, capacity, savepoint flags, and an extended
 * info object holding its savepoints.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseNodeDto extends InventoryNodeImpl {

    private OracleRmanExtendedNodeInfo extendedInfo;

    private String version;

    /**
     * Primitive, so it reads 0 rather than null when never set.
     */
    private long capacityKb;

    private Set<String> lids;

    /**
     * Lombok names the getters for these primitives isHasSavepoint and isHasFullSavepoint.
     */
    private boolean hasSavepoint;

    private boolean hasFullSavepoint;

    public OracleRmanDatabaseNodeDto() {
    }

    /**
     * Sets the name through the inherited setter and leaves extendedInfo null.
     */
    public OracleRmanDatabaseNodeDto(String name, String version, long capacityKb, Set<String> lids, boolean hasSavepoint, boolean hasFullSavepoint) {
        setName(name);
        this.version = version;
        this.capacityKb = capacityKb;
        this.lids = lids;
        this.hasSavepoint = hasSavepoint;
        this.hasFullSavepoint = hasFullSavepoint;
    }
}
