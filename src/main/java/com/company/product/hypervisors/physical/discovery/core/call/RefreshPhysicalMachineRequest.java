/*
 * Immutable request that carries the single PhysicalMachine to refresh, fixed by its constructor.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RefreshPhysicalMachineRequest {

    private final PhysicalMachine physicalMachine;
}
