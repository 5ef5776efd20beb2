/*
 * Describes a virtual machine's network adapter by its identifier, its MAC address and the Net it
 * is attached to.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * A network adapter of a virtual machine.
 */
public interface VmVirtualNic extends Identifiable, Hierarchical {

    /**
     * What identifies the adapter within its machine.
     */
    String getNicIdentifier();

    /**
     * A plain String; no MAC format is enforced here.
     */
    String getMac();

    /**
     * The network the adapter is connected to, or null.
     */
    Net getNetwork();
}
