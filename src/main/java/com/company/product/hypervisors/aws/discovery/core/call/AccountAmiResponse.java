/*
 * Holds one Ami result. The chained setAmi returns the response, so it can be filled and returned
 * in one expression.
 */
package com.company.product.hypervisors.aws.discovery.core.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The AMI as recorded in the inventory, or null when the region holds no such image.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountAmiResponse {
    private Ami ami;
}
