/*
 * Mutable bean for one disk, filled through chained setters. Its partitions hang below it as an
 * array, and its type takes one of the three enum values.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk of a savepoint prepared or mounted on a recovery target: its identifier in the savepoint,
 * the identifier it got on the target, and its partitions.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMountDisk implements NamedRestorableItem {

    private String uuid;
    private String diskId;
    private String mountedDiskId;
    private String name;
    private DISK_TYPE type;
    /**
     * Boxed, so it stays null until set.
     */
    private Long size;
    private VirtualMountPartition[] partitions;

    /**
     * The kind of disk, stored in type: one of PHY, LDM or LVM.
     */
    public enum DISK_TYPE {PHY, LDM, LVM}
}
