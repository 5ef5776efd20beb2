/*
 * Fills in the VM agent steps of the base class's transporter copy. Cloning and updating both copy
 * the master's VM vid onto the local transporter. updateEntityRelationship then swaps that vid for
 * the vid of the local VM. The order matters, because the swap reads the vid that the copy step
 * left on the local transporter.
 */
package com.company.product.hypervisors.vmagent.core.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.integration.AbstractTransporterTenantDiscoveryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Supplies the steps for copying a VM agent, a transporter running inside a VM, from the master
 * tenant into a local tenant. A VM agent carries no deployment info; what ties it to the
 * inventory is the vid of its VM, which in the local tenant is the vid of the local copy of that
 * VM.
 */
@Service
public class VmAgentTransporterTenantDiscoveryIntegration extends AbstractTransporterTenantDiscoveryIntegration {

    @Override
    public TransporterHostDto.TYPE getType() {
        return TransporterHostDto.TYPE.VMAGENT;
    }

    /**
     * The local copy keeps the master's VM vid until updateEntityRelationship resolves it.
     */
    @Override
    protected void cloneExtraInfo(TransporterHost master, TransporterHost local) {
        local.setVmVid(master.getVmVid());
    }

    @Override
    protected void updateExtraInfo(TransporterHost master, TransporterHost local) {
        // An update copies the master vid again, so each update needs a fresh
        // updateEntityRelationship to resolve it.
        local.setVmVid(master.getVmVid());
    }

    /**
     * Replaces the master's VM vid with the vid of the tenant's VM that copies it. When the
     * tenant has no such VM, the VM vid is cleared.
     */
    @Override
    protected void updateEntityRelationship(final TransporterHost local, String tenantUuid) throws Exception {
        final String masterVmVid = local.getVmVid();
        // A transporter with no VM vid is left as it is.
        if (masterVmVid == null) {
            return;
        }
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                // The vid names the VM's inventory type. An invalid vid, or one whose type has no
                // class, finds no VM, and the vid is then cleared.
                TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(masterVmVid);
                Identifiable localVm = typeInfo.isValid() && typeInfo.getClazz() != null
                        ? (Identifiable) gr.getSingleByAttribute(typeInfo.getClazz(), null, COLUMN_MASTER_TENANT_VID, masterVmVid)
                        : null;
                local.setVmVid(localVm == null ? null : InventoryTypeService.toVid(localVm));
                return null;
            }
        }.runAsSystem(tenantUuid);
    }
}
