/*
 * Lombok data class with chained setters; the parent fields copy the parent's id, name and type
 * into the child, so no parent object is needed.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A source in the inventory of a hypervisor, placed in the collector's hierarchy under its parent.
 */
@Data
@Accessors(chain = true)
public class ProtectionSourceDto {

    private String sourceId;
    private String name;
    private String displayName;
    private String type;
    private String sourceType;
    private ENV environment;
    private String parentId;
    private String parentName;
    private String parentType;
    private String path;
    /**
     * A Joda-Time DateTime, unlike the epoch-millisecond Long times of the other records in this
     * package.
     */
    private DateTime added;

    /**
     * Lists the platforms a source can come from; environment holds one of them or null.
     */
    public enum ENV {
        VMWARE,
        HYPERV,
        AWS,
        PHYSICAL,
        NUTANIX,
        PROXMOX
    }
}
