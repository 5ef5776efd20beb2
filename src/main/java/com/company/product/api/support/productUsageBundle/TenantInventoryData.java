/*
 * Lists the physical machines, virtualization managers and hypervisor hosts and clusters assigned
 * to tenants, each kind as a list beside its own count.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TenantInventoryData {

    private List<AssignedPhysicalWorkstation> assignedPhysicalWorkstation;

    private List<AssignedPhysicalServer> assignedPhysicalServer;

    /**
     * Counts are set apart from the lists, so nothing here ties a count to its list's size; ints
     * read 0 and lists null until set.
     */
    private int noOfAssignedPhysicalServers;

    private int noOfAssignedPhysicalWorkstations;

    private int noOfAssignedVcenters;

    private List<AssignedVmware> assignedVMware;

    private int noOfAssignedEsxiHosts;

    private List<AssignedEsxiHost> assignedEsxiHost;

    private int noOfAssignedHypervHosts;

    private List<AssignedHypervHost> assignedHyperVHost;

    private int noOfAssignedHypervClusters;

    private List<AssignedHypervCluster> assignedHypervCluster;
}
