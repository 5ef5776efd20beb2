package com.company.product.services.monitoring.metric.core.call;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The licensed units monitoring uses: machines and the hosts they run on.
 */
@Getter
@AllArgsConstructor
public class MonitoringObjectSourceInfoResponse {

    /**
     * The licensed units of the virtual machines monitored.
     */
    private final List<LicensedUnitIdentifier> sourceVmItems;

    /**
     * The hosts of those machines, and of the hosts monitored, with their sockets.
     */
    private final Collection<UsedHostInfo> usedHosts;
}
