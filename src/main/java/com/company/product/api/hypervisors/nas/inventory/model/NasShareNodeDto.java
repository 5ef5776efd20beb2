/*
 * NAS share node with its uuid, capacity, a set of lids and the vid of its transporter host.
 */
package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class NasShareNodeDto extends InventoryNodeImpl {

    private String uuid;

    private Long capacity;

    private Set<String> lids;

    private String transporterHostVid;

    public NasShareNodeDto() {
    }

    /**
     * Keeps the lids set by reference rather than copying it, so the caller and this node share
     * one set; nothing checks capacity or the strings for null.
     */
    public NasShareNodeDto(String uuid, Long capacity, Set<String> lids, String transporterHostVid) {
        this.uuid = uuid;
        this.capacity = capacity;
        this.lids = lids;
        this.transporterHostVid = transporterHostVid;
    }
}
