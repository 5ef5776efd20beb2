/*
 * Mutable description of one savepoint disk with Lombok getters, chainable setters and toString.
 * It has only the implicit no-argument constructor.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk in a savepoint: a physical disk, or a volume group (LDM or LVM) built from several, with
 * its partitions.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FlrDisk implements NamedRestorableItem {

    private String uuid;
    private String name;
    private DISK_TYPE type;
    /**
     * A boxed Long, so the size can be null when it is not set.
     */
    private Long size;
    private FlrPartition[] partitions;

    public enum DISK_TYPE {PHY, LDM, LVM}
}
