/*
 * Mutable holder of a target host and a VM id; the chained setters return the request itself, so
 * both fields can be set in one expression.
 */
package com.company.product.api.plugin.plugins.vmware.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks to power off a VM on a free ESXi host.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class PowerOffVmRequest {

    private VmwareHypervisorHostInfo host;
    private String morId;
}
