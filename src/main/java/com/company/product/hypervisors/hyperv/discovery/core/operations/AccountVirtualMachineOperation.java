/*
 * Records one Hyper-V virtual machine in inventory. run hands the request's machine, discovery
 * item, host and replica flag to doAccount. doAccount builds a VmDiscoveryRequest stamped with the
 * current time, passes it to virtualMachineService.discover, and then tries to mirror the result
 * into the master tenant. Any failure in discovery becomes a HypervDiscoveryServiceException. A
 * failure while mirroring is only reported through alerter, so the discovered VM is still
 * returned.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.CreateVirtualMachineForMasterRequest;
import com.company.product.services.multitenancy.core.call.UpdateAssignedVidRequest;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervAccountVirtualMachineOperation")
public class AccountVirtualMachineOperation extends AbstractHypervDiscoveryOperation {

    @Autowired
    private TenantInventoryDiscoverService tenantInventoryDiscoverService;

    /**
     * The discovery item and host are passed through gr.reattach before use. Every Throwable,
     * including Errors and the HypervDiscoveryServiceException already thrown by doAccount, is
     * wrapped in a new HypervDiscoveryServiceException, so callers deal with just that one type.
     */
    public AccountVirtualMachineResponse run(AccountVirtualMachineRequest request)
            throws HypervDiscoveryServiceException {
        try {
            VirtualMachine vm = doAccount(request.getVm(), gr.reattach(request.getDi()), gr.reattach(request.getHost()), request.isReplica());
            return new AccountVirtualMachineResponse(vm);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    private VirtualMachine doAccount(Msvm_ComputerSystem hypervVm,
                                     HypervDiscoveryItem di,
                                     HypervHost host,
                                     boolean isReplica)
            throws HypervDiscoveryServiceException {
        try {

            // Account initial data
            VmDiscoveryRequest request = new VmDiscoveryRequest(
                    di,
                    host,
                    hypervVm,
                    DatetimeUtils.getCurrentDatetime(),
                    true
            );
            final VirtualMachine discoveredVm = virtualMachineService.discover(request);

            // Mirroring runs only after discover has returned the VM, because the master request
            // below is built from discoveredVm.getId(). It never throws, since it catches
            // everything itself.
            createVmInMasterIfAny(discoveredVm, isReplica);

            return gr.reattach(discoveredVm);

        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * All four conditions must hold: multitenancy is on, this tenant is not the master, the VM's
     * host is an assigned host, and the VM has no master VID yet. The null check means a VM that
     * is already mirrored is not created in the master again when it is rediscovered.
     */
    private void createVmInMasterIfAny(VirtualMachine discoveredVm, boolean isReplica) {
        try {
            final HypervHost host = gr.reattach(discoveredVm.getHost());
            //Only for child tenant with assigned host
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant()
                    && MultiTenantUtils.isAssignedHost(host) && discoveredVm.getMasterTenantVid() == null) {

                CreateVirtualMachineForMasterRequest createVirtualMachineForMasterRequest =
                        new CreateVirtualMachineForMasterRequest(
                                CommonConstants.HvType.HYPERV,
                                discoveredVm.getId(),
                                MultitenancyInfoService.getTenantIdentifier());
                // The replica flag from the original request is passed through unchanged, so the
                // master copy is marked the same way as the local VM.
                createVirtualMachineForMasterRequest.setReplica(isReplica);

                final VirtualMachine savedVm = (VirtualMachine) tenantInventoryDiscoverService
                        .createVirtualMachineFromLocalToMaster(createVirtualMachineForMasterRequest);

                // Links the master VID of the new VM to the master VID of its host, under this
                // tenant's identifier. It relies on createVirtualMachineFromLocalToMaster
                // returning a VirtualMachine that has its master VID set.
                tenantInventoryDiscoverService.updateAssignedVid(new UpdateAssignedVidRequest(
                        savedVm.getMasterTenantVid(),
                        host.getMasterTenantVid(),
                        MultitenancyInfoService.getTenantIdentifier(),
                        CommonConstants.HvType.HYPERV
                ));

            }
        } catch (Throwable t) {
            // The error is reported and then dropped, so a child tenant can still account a VM
            // when the master tenant cannot be reached or rejects the request.
            alerter.error(t);
        }
    }

}
