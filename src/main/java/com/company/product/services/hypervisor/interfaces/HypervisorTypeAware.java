/*
 * Marks an item with the CommonConstants.HvType of the platform it belongs to.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;

/**
 * An item that belongs to one kind of hypervisor, cloud or platform.
 */
public interface HypervisorTypeAware {

    CommonConstants.HvType getHvType();
}
