/*
 * Plan for an I/O filter deployment. It groups cluster nodes by whether the filter is to be
 * installed, upgraded, deleted or is already installed, and virtual machine nodes by how the
 * product storage policy applies to them.
 */
package com.company.product.api.hypervisors.vmware.iofilter.dto;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IoFilterDeploymentInfoDto {

    private List<ClusterNodeDto> clusterInstallIoFilter;

    private List<ClusterNodeDto> clusterUpgradedIoFilter;

    private List<ClusterNodeDto> clusterDeletedIoFilter;

    private List<VirtualMachineNodeDto> virtualMachineAssignProductStoragePolicy;

    private List<VirtualMachineNodeDto> virtualMachineUpgradeProductStoragePolicy;

    private List<VirtualMachineNodeDto> virtualMachineUnAssignProductStoragePolicy;

    private List<VirtualMachineNodeDto> virtualMachineAssignedProductStoragePolicy;

    private List<ClusterNodeDto> clusterInstalledIoFilter;
}
