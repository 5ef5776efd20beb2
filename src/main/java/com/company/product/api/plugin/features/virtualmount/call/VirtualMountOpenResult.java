/*
 * Holds what prepare, mount or open return as two arrays. It is built by the two-argument
 * constructor or by chained setters. Databases come back as VirtualMountFile entries, each with a
 * path, size and modification time, and not as VirtualMountDatabase objects.
 */
package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The disks of a savepoint as prepared or mounted on the recovery target, and the application
 * databases found on them.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class VirtualMountOpenResult implements Result {

    /**
     * Both arrays are stored as passed; either is null if built with the no-argument constructor
     * and never set.
     */
    private VirtualMountDisk[] disks;
    private VirtualMountFile[] databases;

    public VirtualMountOpenResult(VirtualMountDisk[] disks, VirtualMountFile[] databases) {
        this.disks = disks;
        this.databases = databases;
    }
}
