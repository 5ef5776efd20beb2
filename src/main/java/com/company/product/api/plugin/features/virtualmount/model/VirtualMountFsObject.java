/*
 * An abstract base that holds the fields shared by VirtualMountFile and VirtualMountFolder. Its
 * Lombok setters return this and are what the subclass constructors call.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import com.company.product.api.plugin.features.itemrestore.model.PathableRestorableItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An object of a file system mounted from a savepoint on a recovery target: a file or a folder,
 * with the path of the folder it is in.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class VirtualMountFsObject implements PathableRestorableItem {

    private String identifier;
    private String name;
    private String path;
    /**
     * Boxed, so both values stay null after the no-argument constructor; the VirtualMountFile
     * constructor always fills them.
     */
    private Long size;
    private Long modified;
}
