/*
 * Result of opening a VM file-level session: the disks with their partitions, and the databases an
 * application scan found. Lombok adds a no-argument constructor, getters, chainable setters and
 * toString.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.call.Result;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What opening a file-level recovery session found: the disks of the savepoint and the
 * application databases on them.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class FlrOpenResult implements Result {

    private FlrDisk[] disks;
    /**
     * Database entries reuse FlrFile, so each one carries a name, a size and a modification time.
     */
    private FlrFile[] databases;

    public FlrOpenResult(FlrDisk[] disks, FlrFile[] databases) {
        this.disks = disks;
        this.databases = databases;
    }
}
