/*
 * Clears the inventory that one vCloud discovery item owns by walking from the item downward and
 * deleting each level's children before the level itself. Each query is keyed on a parent entity
 * found in the step before, so the deletes follow that parent-to-child chain: VMs per vApp, then
 * vApps; datacenter network mappings and datacenters per organization, then organizations; hosts
 * and datastores per vCenter, then vCenters; and finally the director row. The item row is never
 * deleted here, and removeDiscoveryItemContents only delegates to the public transactional method.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes a vCloud Director discovery item and everything discovered through it: VMs first, then
 * vApps, virtual datacenters with their networks and storage profiles, organizations, the hosts,
 * datastores and vCenters, and the director itself.
 */
@Component("VcloudRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VcloudDiscoveryItem> {

    /**
     * Used to drop the network mappings that point at a datacenter's networks before the
     * datacenter rows are removed.
     */
    @Autowired
    private NetworkMappingService networkMappingService;

    /**
     * Delegates, so the same cleanup can be reached both from the inherited remove flow and
     * directly through the public method.
     */
    @Override
    protected void removeDiscoveryItemContents(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        removeChildContents(di);
    }

    /**
     * Removes the inventory of the item and keeps the item itself, as after a failed first
     * discovery.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeChildContents(VcloudDiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Reattaching binds the possibly detached item to the current session so it can serve
            // as a query parameter; every lookup below uses localDi rather than di.
            VcloudDiscoveryItem localDi = gr.reattach(di);
            // VMs are found per vApp, not per item, so the vApp list must be read and walked
            // before the vApps themselves are deleted.
            List<Vapp> vapps = gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", localDi);
            for (Vapp vapp : vapps) {
                gr.remove(gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp));
            }
            gr.remove(vapps);

            List<Organization> organizations = gr.getMultipleByAttribute(Organization.class, null, "discoveryItem", localDi);
            for (Organization organization : organizations) {
                // Datacenters are looked up and removed per organization inside the loop, before
                // the organizations go at the end.
                List<VirtualDatacenter> vdcs = gr.getMultipleByAttribute(VirtualDatacenter.class, null,
                        VirtualDatacenter.COLUMN_ORGANIZATION, organization);
                for (VirtualDatacenter vdc : vdcs) {
                    // All network vids of one datacenter are passed to the mapping service in a
                    // single call, copied into a new list first.
                    networkMappingService.removeAllByNetworkVid(new ArrayList<>(InventoryTypeService.toVid(vdc.getVdcNetworks())));
                }
                gr.remove(vdcs);
            }
            gr.remove(organizations);

            // vCenters hang off the item directly; their hosts and datastores are removed first,
            // one vCenter at a time.
            List<VirtualCenter> virtualCenters = gr.getMultipleByAttribute(VirtualCenter.class, null, VirtualCenter.COLUMN_DI, localDi);
            for (VirtualCenter vc : virtualCenters) {
                gr.remove(gr.getMultipleByAttribute(Host.class, null, Host.COLUMN_VIRTUAL_CENTER, vc));
                gr.remove(gr.getMultipleByAttribute(Datastore.class, null, Datastore.COLUMN_VIRTUAL_CENTER, vc));
            }
            gr.remove(virtualCenters);

            // The director row is removed last, and the discovery item itself stays.
            gr.remove(gr.getMultipleByAttribute(VcloudDirector.class, null, "discoveryItem", localDi));
        } catch (Throwable t) {
            // Any failure, runtime ones included, becomes the checked service exception; when the
            // call comes through the transactional proxy, rollbackFor Throwable undoes the
            // removals made before the failure.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
