/*
 * Concrete file entry whose constructor stores the same name as both identifier and name and
 * leaves path null.
 */
package com.company.product.api.plugin.features.flr.model;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A file of a backed-up file system. Its size is in bytes and its modification time in Unix
 * seconds.
 */
@ToString(callSuper = true)
@NoArgsConstructor
public class FlrFile extends FlrFsObject {

    /**
     * Example: new FlrFile("a.txt", 10L, 0L) has identifier and name "a.txt" and path null.
     */
    public FlrFile(String name, Long size, Long modified) {
        setIdentifier(name);
        setName(name);
        setSize(size);
        setModified(modified);
    }
}
