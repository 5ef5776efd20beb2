/*
 * Holder of a VM's spec values as text, with a disk list filled by callers and one derived total.
 */
package com.company.product.libs.vcloud.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The specification of a VM: CPUs, memory in MB, hardware version (e.g. "vmx-14"), guest type
 * and disks. Values are kept as the text the API gives, except the summed disk size.
 */
@Getter
@Setter
@ToString
public class VmSpecSection {

    private String numCpus;

    private String memoryInMb;

    private String hardwareVersion;

    private String osType;

    private final List<VmDiskSettings> vmDiskSettings = new ArrayList<>();

    /**
     * The size of all disks in bytes.
     */
    public Long getVmDisksSizeInByte() {
        long total = 0;
        for (VmDiskSettings disk : vmDiskSettings) {
            if (disk.getSizeMb() != null) {
                // Each size is trimmed and parsed as whole MB, then scaled by 1024 twice, e.g.
                // disks of 1024 and 512 MB give 1,610,612,736 bytes; disks without a size are
                // skipped, and no disks give 0.
                total += Long.parseLong(disk.getSizeMb().trim()) * 1024L * 1024L;
            }
        }
        return total;
    }
}
