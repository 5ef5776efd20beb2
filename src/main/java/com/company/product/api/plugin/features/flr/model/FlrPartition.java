/*
 * Mutable partition record with Lombok getters, chainable setters and toString. It has only the
 * implicit no-argument constructor.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A partition of a disk in a savepoint: its size, its type, whether its file system can be
 * read, and where it was mounted on the backed-up machine.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class FlrPartition implements NamedRestorableItem {

    private String uuid;
    private String name;
    private String type;
    private Long size;
    /**
     * A primitive field, so it stays false until it is set.
     */
    private boolean supported;
    private String mountPath;
    private String volumePath;
    /**
     * Kept apart from volumePath; nothing in this class derives one from the other.
     */
    private String patchedVolumePath;
    private String devicePath;
}
