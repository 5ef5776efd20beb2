/*
 * A mutable bean for one partition, reached through the partitions array of VirtualMountDisk and
 * filled through chained setters.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A partition of a disk mounted from a savepoint: its size, type, whether its file system can be
 * read, and the mount path, volume path and device it has on the recovery target.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class VirtualMountPartition implements NamedRestorableItem {

    /**
     * The uuid identifies the partition, and name is its display name.
     */
    private String uuid;
    private String name;
    private String type;
    private Long size;
    /**
     * Primitive, so it is false until the setter marks the file system as readable.
     */
    private boolean supported;
    /**
     * The three location strings are boxed references and stay null until set.
     */
    private String mountPath;
    private String volumePath;
    private String device;
}
