/*
 * Inherits the createVolatileObjectOnFailure setting that destroyVirtualMachine copies from the
 * generic request. The chained setAmi lets the request be built inline.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to deregister a replica AMI, with its snapshots, and to remove it from the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyAmiRequest extends VolatileObjectAwareRequest {
    private Ami ami;
}
