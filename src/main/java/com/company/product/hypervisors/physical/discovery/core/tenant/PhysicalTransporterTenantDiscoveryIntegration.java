/*
 * assignPhysicalTransportersToTenant reads the master transporters of a machine's discovery item
 * in one gr read session. It then passes each transporter's vid and the tenant uuid to
 * copyToLocal, which the base class provides. The overridden hooks copy the physical deployment
 * info. cloneExtraInfo copies it into a fresh object, and updateExtraInfo copies it into the local
 * object already present. Both leave only a placeholder machine that carries the master vid.
 * updateEntityRelationship runs as system for the tenant and swaps that placeholder for the
 * tenant's own machine row.
 */
package com.company.product.hypervisors.physical.discovery.core.tenant;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Copies the transporters installed on physical machines from the master tenant into the tenants
 * that the machines are assigned to. The tenant's copy points at the tenant's copy of the machine.
 */
@Service
public class PhysicalTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    public TransporterHostDto.TYPE getType() {
        // Marks this integration as the one for PHYSICAL transporter hosts.
        return TransporterHostDto.TYPE.PHYSICAL;
    }

    /**
     * Copies into the tenant every master transporter installed on the master machine pm, which
     * has just been assigned to the tenant.
     */
    public void assignPhysicalTransportersToTenant(Tenant tenant, PhysicalMachine pm) throws Exception {
        // Reattaching and the transporter lookup happen inside one read closure. The copies are
        // made afterwards, outside it, one call per transporter.
        List<TransporterHost> transporters = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                PhysicalMachine localPm = gr.reattach(pm);
                PhysicalDiscoveryItem di = gr.reattach(localPm.getDiscoveryItem());
                // This cast is unchecked; T is inferred as List<TransporterHost> at the assignment
                // above.
                return (T) physicalTransporterHostService.getTransportersByDi(di);
            }
        });
        // An empty list copies nothing. copyToLocal identifies the tenant only by its uuid.
        for (TransporterHost transporter : transporters) {
            copyToLocal(InventoryTypeService.toVid(transporter), tenant.getUuid());
        }
    }

    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        // A new object is made for each copy, so the master and the tenant never share one
        // PhysicalDeploymentInfo instance.
        PhysicalDeploymentInfo deploymentInfoLocal = new PhysicalDeploymentInfo();
        updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), deploymentInfoLocal);
        local.setPhysicalDeploymentInfo(deploymentInfoLocal);
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        // Without this step, a local with no deployment info would make
        // updatePhysicalDeploymentInfo return early and copy nothing.
        if (local.getPhysicalDeploymentInfo() == null) {
            local.setPhysicalDeploymentInfo(new PhysicalDeploymentInfo());
        }
        updatePhysicalDeploymentInfo(master.getPhysicalDeploymentInfo(), local.getPhysicalDeploymentInfo());
    }

    /**
     * The machine reference set by updatePhysicalDeploymentInfo holds only the master's vid; it is
     * replaced here by the tenant's copy of that machine.
     */
    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        // The lookup runs through runAsSystem with the tenant's uuid, not in the caller's context.
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                PhysicalDeploymentInfo deploymentInfo = local.getPhysicalDeploymentInfo();
                if (deploymentInfo != null && deploymentInfo.getPhysicalMachine() != null) {
                    // For example, a placeholder that carries master vid X is replaced by the
                    // PhysicalMachine whose COLUMN_MASTER_TENANT_VID equals X.
                    deploymentInfo.setPhysicalMachine(gr.getSingleByAttribute(PhysicalMachine.class, null,
                            PhysicalMachine.COLUMN_MASTER_TENANT_VID, deploymentInfo.getPhysicalMachine().getMasterTenantVid()));
                }
                return null;
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * A master without a machine leaves the local reference as it was.
     */
    private void updatePhysicalDeploymentInfo(PhysicalDeploymentInfo master, PhysicalDeploymentInfo local) {
        // If either side is null, local is left untouched. For cloneExtraInfo, this means a master
        // without deployment info still gives the local an empty one.
        if (master == null || local == null) {
            return;
        }
        if (master.getPhysicalMachine() != null) {
            // Only the master's vid is stored, in a new PhysicalMachine that is not saved here, so
            // the local never refers to the master's machine row.
            local.setPhysicalMachine(new PhysicalMachine().setMasterTenantVid(InventoryTypeService.toVid(master.getPhysicalMachine())));
        }
    }
}
