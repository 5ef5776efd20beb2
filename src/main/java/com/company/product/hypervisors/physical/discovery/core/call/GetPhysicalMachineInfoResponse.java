/*
 * Immutable value pair fixed by its constructor; sizeKb is boxed, so it may hold null.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The vid of the machine of a discovery item and its capacity in KB.
 */
@Getter
@AllArgsConstructor
public class GetPhysicalMachineInfoResponse {

    private final String vid;
    private final Long sizeKb;
}
