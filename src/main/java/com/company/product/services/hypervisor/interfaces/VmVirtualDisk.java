package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;

/**
 * A disk of a virtual machine.
 */
public interface VmVirtualDisk extends Hierarchical {

    Long getId();

    /**
     * What identifies the disk within its machine.
     */
    String getDiskIdentifier();

    boolean isValid();
}
