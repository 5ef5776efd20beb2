package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

/**
 * A cluster of hypervisor hosts.
 */
public interface VirtualCluster extends Identifiable, IdentifiableUuid, Hierarchical {
}
