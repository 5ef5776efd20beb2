/*
 * Inventory node for a vApp, tied to its VDC by vdcVid, with a power state, an expired flag and
 * optional extended info.
 */
package com.company.product.api.hypervisors.vcloud.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class VappNodeDto extends InventoryNodeImpl {

    private boolean expired;

    private VappExtendedNodeInfo extendedInfo;

    private String vdcVid;

    private String powerState;

    public VappNodeDto() {
    }

    /**
     * Leaves expired false and extendedInfo null until their setters run.
     */
    public VappNodeDto(String vdcVid, String powerState) {
        this.vdcVid = vdcVid;
        this.powerState = powerState;
    }
}
