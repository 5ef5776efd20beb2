package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;

/**
 * A network adapter of a virtual machine.
 */
public interface VmVirtualNic extends Hierarchical {

    /**
     * What identifies the adapter within its machine.
     */
    String getNicIdentifier();

    /**
     * The network the adapter is connected to, or null.
     */
    Net getNetwork();
}
