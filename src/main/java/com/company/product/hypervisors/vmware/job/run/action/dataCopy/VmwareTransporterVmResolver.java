/*
 * Resolves a transporter host to its VM inside one GenericResolver read, reattaching the entities
 * it was given first. It returns the VM, the VM's discovery item and that item's plugin form, or
 * three nulls when no VM is found. Both outcomes are logged through the jobs alerter.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Finds the VM a transporter runs in, so that it can reach the disks of the job's VMs through
 * hot-add. A transporter appliance deployed on VMware names its VM; any other transporter is
 * matched by the BIOS uuid and addresses it reports, among the VMs of the job's discovery item.
 */
@Service
public class VmwareTransporterVmResolver {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    public ResolveTransporterVmResponse resolveTransporterVm(@N VmwareDiscoveryItem di, TransporterHost transporterHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                // Passed-in entities are reattached within this read before any of their relations
                // are followed.
                TransporterHost th = gr.reattach(transporterHost);
                VirtualMachine vm = null;

                // Deployment info that names a VM takes priority, and the BIOS uuid is used only
                // when there is none.
                if (th.getVmwareDeploymentInfo() != null && th.getVmwareDeploymentInfo().getVm() != null) {
                    vm = th.getVmwareDeploymentInfo().getVm();
                } else if (th.getRuntimeInfo() != null) {
                    // When the pretty form of the uuid is null, no search runs and vm stays null.
                    String biosUuid = VmwareUtils.getPrettyBiosUuid(th.getRuntimeInfo().getBiosRawUuid());
                    if (biosUuid != null) {
                        // A null discovery item is passed on as null, and the transporter's IP
                        // addresses go to the search as well.
                        vm = virtualMachineService.getByBiosUuid(di == null ? null : gr.reattach(di), biosUuid, th.getIpAddresses());
                    }
                }

                if (vm == null) {
                    alerter.l7info("vmware.services.transporter.vm.not.resolved", th.getName());
                    // An unresolved VM throws no exception, so callers must check the response
                    // fields for null.
                    return (T) new ResolveTransporterVmResponse(null, null, null);
                }

                // The discovery item is taken from the VM rather than from di and then reattached,
                // so it can differ from the one passed in, or be found when di was null.
                VmwareDiscoveryItem vmDi = gr.reattach(vm.getDiscoveryItem());
                alerter.l7info("vmware.services.transporter.vm.resolved", th.getName(), vm.getName(), vmDi.getName());
                return (T) new ResolveTransporterVmResponse(vm, vmDi, vmwarePluginDtoHelperService.toPluginType(vmDi));
            }
        });
    }
}
