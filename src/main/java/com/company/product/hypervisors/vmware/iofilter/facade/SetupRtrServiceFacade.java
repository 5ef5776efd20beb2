/*
 * Exposes the SetupRtrService management API to remote callers and forwards each call unchanged to
 * IoFilterDeploymentService. Every method is a remoting endpoint that also requires
 * PERMISSION_MANAGE_TRANSPORTERS through Spring Security's @Secured. Access checks therefore
 * happen here, while the results and any exceptions come from the service.
 */
package com.company.product.hypervisors.vmware.iofilter.facade;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagement;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagementException;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.iofilter.service.IoFilterDeploymentService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(SetupRtrServiceManagement.class)
public class SetupRtrServiceFacade implements SetupRtrServiceManagement {

    /**
     * Field-injected; this is the facade's only state.
     */
    @Autowired
    private IoFilterDeploymentService ioFilterDeploymentService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public List<ClusterNodeDto> getClustersInstalledProductIoFilter() throws SetupRtrServiceManagementException {
        return ioFilterDeploymentService.getClustersInstalledProductIoFilter();
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public List<VirtualMachineNodeDto> getVmsAssignedProductStoragePolicy(String[] clusterVids)
            throws SetupRtrServiceManagementException {
        // The cluster identifiers are passed on as given, with no filtering or null check here.
        return ioFilterDeploymentService.getVmsAssignedProductStoragePolicy(clusterVids);
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void setupRealtimeReplicationService(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto)
            throws SetupRtrServiceManagementException {
        // Always passes false as the service's second argument, so remote callers cannot choose
        // that flag.
        ioFilterDeploymentService.setupRealtimeReplicationService(ioFilterDeploymentInfoDto, false);
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public String getRealtimeReplicationServiceSetupInfo(Long activitySetupRtrServiceId) {
        // Maps this API method onto the service's differently named
        // getReportSettingUpRealtimeReplication and passes the activity id through unchanged.
        // Unlike the other methods, it declares no checked exception.
        return ioFilterDeploymentService.getReportSettingUpRealtimeReplication(activitySetupRtrServiceId);
    }

}
