/*
 * Detaches or deletes the records linked to a physical discovery item: its transporter hosts and
 * its physical machine. Transporters still pending deployment are deleted outright. Any other
 * transporter is kept, but its physical deployment info loses its machine link and is unlinked
 * from the host. A kept transporter stays locked against modification if it still carries one of
 * the three other deployment infos checked, and otherwise falls back to the generic type. The
 * physical machine is removed last, and any failure is wrapped in
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("PhysicalRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<PhysicalDiscoveryItem> {

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    protected void removeDiscoveryItemContents(PhysicalDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // Fetched first but removed only after every kept transporter's deployment info has
            // dropped its reference to it.
            PhysicalMachine pm = physicalMachineService.getByDi(discoveryItem);
            List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(discoveryItem);
            if (transporters.size() > 0) {
                for (TransporterHost transporterHost : transporters) {
                    if (transporterHost.getStateInfo().getChangeStatus().deployIsPending()) {
                        // Flushed right away, unlike the saves in the other branch.
                        gr.removeAndFlush(new Identifiable[]{transporterHost});
                    } else {
                        PhysicalDeploymentInfo deploymentInfo = transporterHost.getPhysicalDeploymentInfo();
                        // The machine reference is cleared and saved on the deployment info before
                        // that info is detached from the host.
                        deploymentInfo.setPhysicalMachine(null);
                        gr.save(deploymentInfo);
                        boolean hasHost = transporterHost.getHypervDeploymentInfo() != null || transporterHost.getProxmoxDeploymentInfo() != null;
                        boolean hasOracleRman = transporterHost.getOracleRmanDeploymentInfo() != null;
                        // For example, a host with Hyperv deployment info keeps
                        // preventModification true and its type; a host with none of the three
                        // becomes GENERIC and editable.
                        boolean hasReferencedItems = hasHost || hasOracleRman;
                        transporterHost.setPhysicalDeploymentInfo(null).setPreventModification(hasReferencedItems);
                        if (!hasReferencedItems) {
                            transporterHost.setType(TransporterHost.TYPE.GENERIC);
                        }
                        gr.save(transporterHost);
                    }
                }
            }

            // No machine found for the item means there is nothing to remove.
            if (pm != null) {
                gr.remove(new Identifiable[]{pm});
            }

        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
