/*
 * Declares the remote calls for setting up real-time replication. Two queries return cluster and
 * virtual machine nodes. One call takes an IoFilterDeploymentInfoDto, whose lists name the
 * clusters and virtual machines to change. The last reads setup info back by activity id.
 */
package com.company.product.api.hypervisors.vmware.iofilter;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;

import java.util.List;

/**
 * Remoting API of the SetupRtrServiceManagement action; SetupRtrServiceFacade implements it.
 */
public interface SetupRtrServiceManagement {

    List<ClusterNodeDto> getClustersInstalledProductIoFilter() throws SetupRtrServiceManagementException;

    List<VirtualMachineNodeDto> getVmsAssignedProductStoragePolicy(String[] clusterVids) throws SetupRtrServiceManagementException;

    void setupRealtimeReplicationService(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto) throws SetupRtrServiceManagementException;

    /**
     * Unlike the other three calls, it declares no checked exception.
     */
    String getRealtimeReplicationServiceSetupInfo(Long activitySetupRtrServiceId);
}
