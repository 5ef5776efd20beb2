/*
 * A concrete file entry built from four values through the inherited setters.
 */
package com.company.product.api.plugin.features.virtualmount.model;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A file of a file system mounted from a savepoint. Its size is in bytes and its modification time
 * in Unix seconds.
 */
@ToString(callSuper = true)
@NoArgsConstructor
public class VirtualMountFile extends VirtualMountFsObject {

    /**
     * The identifier is set to the path argument alone, not to path plus name; for example, name
     * "a.txt" with path "/data" gives identifier "/data" and path "/data".
     */
    public VirtualMountFile(String name, long size, String path, long modified) {
        setIdentifier(path);
        setName(name);
        setPath(path);
        setSize(size);
        setModified(modified);
    }
}
