package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * A network that virtual machines connect to.
 */
public interface Net extends Identifiable, Hierarchical {
}
