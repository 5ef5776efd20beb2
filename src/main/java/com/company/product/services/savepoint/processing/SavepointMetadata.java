/*
 * One-method interface: callers read the hypervisor type and dispatch on it.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.constants.CommonConstants;

/**
 * The metadata of a savepoint as its hypervisor's integration reads it; the hypervisor type picks
 * the facade integration that renders it.
 */
public interface SavepointMetadata {

    CommonConstants.HvType getHvType();
}
