/*
 * A folder entry that reuses the file fields.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A folder of a file system mounted from a savepoint.
 */
@ToString(callSuper = true)
@NoArgsConstructor
public class VirtualMountFolder extends VirtualMountFile {

    public VirtualMountFolder(String name, String path, long modified) {
        // A folder built here always has size 0, and, like a file, takes the path as its
        // identifier.
        super(name, 0L, path, modified);
    }
}
