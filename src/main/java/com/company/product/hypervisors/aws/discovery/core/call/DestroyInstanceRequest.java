/*
 * Inherits the createVolatileObjectOnFailure setting copied by destroyVirtualMachine. The chained
 * setEc2Instance lets the request be built in one expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Asks to terminate an EC2 instance and to remove it from the inventory.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroyInstanceRequest extends VolatileObjectAwareRequest {
    private Ec2Instance ec2Instance;
}
