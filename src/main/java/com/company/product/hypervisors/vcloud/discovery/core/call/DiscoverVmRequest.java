/*
 * Pairs one discovery pass's context with one vim25 VirtualMachine; Lombok generates getters and a
 * constructor taking context, then target.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The discovery of one vCenter VM of a vCloud Director within a discovery context.
 */
@Getter
@AllArgsConstructor
public class DiscoverVmRequest {

    private final DiscoveryContext context;

    private final com.vmware.vim25.mo.VirtualMachine target;
}
