package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;

import org.joda.time.DateTime;

/**
 * An inventory item that a job can protect: a virtual machine, an application or a cloud account
 * item.
 */
public interface SourceItem extends Identifiable, IdentifiableUuid, Hierarchical, HypervisorTypeAware {

    /**
     * Marks when the item was last refreshed from its platform.
     */
    SourceItem setUpdated(DateTime updated);
}
