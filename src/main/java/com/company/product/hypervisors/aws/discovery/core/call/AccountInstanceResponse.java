/*
 * Holds one Ec2Instance result. The chained setter returns the response, so it can be filled and
 * returned in a single expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The instance as recorded in the inventory, or null when the region holds no such instance.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountInstanceResponse {
    private Ec2Instance ec2Instance;
}
