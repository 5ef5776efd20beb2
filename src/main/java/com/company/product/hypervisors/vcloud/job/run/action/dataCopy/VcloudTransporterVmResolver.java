/*
 * Looks up, inside a GenericResolver read call, the vCenter VM that a transporter host runs in. It
 * matches the host's formatted BIOS uuid together with its IP addresses through
 * VirtualMachineService. On a match it reattaches the VM's discovery item and turns that item into
 * plugin connection data. The result is a ResolveTransporterVmResponse, which is empty when no VM
 * matched, and every failure becomes a JobRunnerException.
 */
package com.company.product.hypervisors.vcloud.job.run.action.dataCopy;

import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Finds the vCenter VM a transporter of a vCloud job runs in, so that it can reach the disks of
 * the job's VMs through hot-add. The VM is matched by the BIOS uuid and addresses the transporter
 * reports, among the VMs of the discovered vCenters.
 */
@Service
public class VcloudTransporterVmResolver {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    public ResolveTransporterVmResponse resolveTransporterVm(TransporterHost transporterHost) throws JobRunnerException {
        try {
            // The lookups run inside the closure passed to readAndReturn, and the closure's result
            // is what this method returns.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    // The passed host is reattached before its runtime info and addresses are
                    // read, and only the reattached copy is used afterwards.
                    TransporterHost th = gr.reattach(transporterHost);
                    VirtualMachine vm = null;
                    // If there is no runtime info, or no usable BIOS uuid, there is no lookup, vm
                    // stays null and the not-resolved path is taken.
                    if (th.getRuntimeInfo() != null) {
                        String biosUuid = VcloudUtils.getPrettyBiosUuid(th.getRuntimeInfo().getBiosRawUuid());
                        if (biosUuid != null) {
                            // The host's IP addresses are passed along with the uuid to choose
                            // among the candidate VMs.
                            vm = virtualMachineService.getVmwareVmByBiosUuid(biosUuid, th.getIpAddresses());
                        }
                    }
                    // No match is not an error: it is logged at info level and answered with an
                    // all-null response.
                    if (vm == null) {
                        alerter.l7info("vcloud.services.transporter.vm.not.resolved", th.getName());
                        return (T) new ResolveTransporterVmResponse(null, null, null);
                    }
                    // The VM's discovery item is reattached before its name is read and before it
                    // is converted.
                    VmwareDiscoveryItem di = gr.reattach(vm.getDiscoveryItem());
                    alerter.l7info("vcloud.services.transporter.vm.resolved", th.getName(), vm.getName(), di.getName());
                    // The third field comes from converting the discovery item, and it gives the
                    // HostInfo for reaching that vCenter.
                    return (T) new ResolveTransporterVmResponse(vm, di, vmwarePluginDtoHelperService.toPluginType(di));
                }
            });
        } catch (Exception e) {
            // Any failure inside the closure, or in readAndReturn itself, comes out as
            // JobRunnerException.
            throw new JobRunnerException(e);
        }
    }
}
