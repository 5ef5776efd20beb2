/*
 * Walks the stored inventory of one vCloud discovery item after a pass, marks every item whose
 * update time is before the pass start as not found, saves it and collects its id under its type.
 * Hosts and datastores are reached through the vCenters, datacenters with their networks and
 * storage profiles through the organizations, and vApp networks and VMs through the vApps. The
 * result has the shape of the plan FilterRemoveListOperation trims. All of it runs in one
 * transaction, so a failure anywhere undoes every mark.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * After a discovery pass of a vCloud Director, marks what the pass did not see as not found and
 * returns those items, by type, as planned for removal. The director lists its whole inventory,
 * so an item not stored since the pass began is no longer there. The vCenters the user entered
 * are kept.
 */
@Component("VcloudMarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Any Throwable rolls the transaction back, including the checked exception run throws.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public Map<HasTypeId, Set<Long>> run(DiscoveryContext context, VcloudDiscoveryItem di, DateTime timestamp) throws VcloudDiscoveryServiceException {
        try {
            // Every query below uses the reattached copy, not the argument.
            VcloudDiscoveryItem localDi = gr.reattach(di);
            Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>(12);

            // vCenters themselves are never marked: only their hosts and datastores are checked,
            // so the ones the user entered stay.
            for (VirtualCenter vc : gr.getMultipleByAttribute(VirtualCenter.class, null, VirtualCenter.COLUMN_DI, localDi)) {
                // With no vCenter, mark never runs for hosts or datastores and the map has no key
                // for those types.
                mark(localDi, gr.getMultipleByAttribute(Host.class, null, Host.COLUMN_VIRTUAL_CENTER, vc), timestamp,
                        VcloudConstants.TYPE.VCLOUD_HOST, plannedForRemoval);
                mark(localDi, gr.getMultipleByAttribute(Datastore.class, null, Datastore.COLUMN_VIRTUAL_CENTER, vc), timestamp,
                        VcloudConstants.TYPE.VCLOUD_DATASTORE, plannedForRemoval);
            }

            List<Organization> organizations = gr.getMultipleByAttribute(Organization.class, null, "discoveryItem", localDi);
            // Organizations are marked before their children are walked, and children of a
            // not-found organization are still judged on their own update times.
            mark(localDi, organizations, timestamp, VcloudConstants.TYPE.VCLOUD_ORG, plannedForRemoval);
            for (Organization organization : organizations) {
                List<VirtualDatacenter> vdcs = gr.getMultipleByAttribute(VirtualDatacenter.class, null,
                        VirtualDatacenter.COLUMN_ORGANIZATION, organization);
                mark(localDi, vdcs, timestamp, VcloudConstants.TYPE.VCLOUD_VDC, plannedForRemoval);
                for (VirtualDatacenter vdc : vdcs) {
                    mark(localDi, gr.getMultipleByAttribute(VdcNetwork.class, null, VdcNetwork.COLUMN_VDC, vdc), timestamp,
                            VcloudConstants.TYPE.VCLOUD_VDC_NETWORK, plannedForRemoval);
                    mark(localDi, gr.getMultipleByAttribute(VdcStorageProfile.class, null, VdcStorageProfile.COLUMN_VDC, vdc), timestamp,
                            VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, plannedForRemoval);
                }
            }

            // vApps are found through the discovery item directly, not through organizations or
            // datacenters.
            List<Vapp> vapps = gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", localDi);
            mark(localDi, vapps, timestamp, VcloudConstants.TYPE.VCLOUD_VAPP, plannedForRemoval);
            for (Vapp vapp : vapps) {
                mark(localDi, gr.getMultipleByAttribute(VappNetwork.class, null, "usedInVapp", vapp), timestamp,
                        VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK, plannedForRemoval);
                mark(localDi, gr.getMultipleByAttribute(VirtualMachine.class, null, "vapp", vapp), timestamp,
                        VcloudConstants.TYPE.VCLOUD_VM, plannedForRemoval);
            }
            // Each type mark ran for has a key, holding an empty set when nothing was missing.
            return plannedForRemoval;
        } catch (Throwable t) {
            // Every failure, from the queries or the saves alike, leaves wrapped in
            // VcloudDiscoveryServiceException, which still triggers the rollback.
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    private void mark(VcloudDiscoveryItem di, List<? extends Identifiable> items, DateTime timestamp,
                      VcloudConstants.TYPE type, Map<HasTypeId, Set<Long>> plannedForRemoval) {
        // Created even for an empty item list, so callers can look up the type without a null
        // check.
        Set<Long> ids = plannedForRemoval.computeIfAbsent(type, key -> new HashSet<>());
        for (Identifiable item : items) {
            DateTime updated = updatedOf(item);
            // A null update time counts as missing, and the comparison is strict: with the pass
            // started at 1000 ms, an item updated at 999 ms is marked while one at 1000 ms stays.
            if (updated == null || updated.isBefore(timestamp)) {
                alerter.l7info(Options.prefixedBy(di), "vcloud.services.discovery.ict.not.found", type, item.getId());
                ((Hierarchical) item).setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(item);
                // One id set is shared by all calls for a type, so hosts of several vCenters
                // collect together.
                ids.add(item.getId());
            }
        }
    }

    /**
     * Each type run marks needs its branch here: a type without one gets null and so is marked not
     * found on every pass.
     */
    private static DateTime updatedOf(Object item) {
        if (item instanceof Host) {
            return ((Host) item).getUpdated();
        } else if (item instanceof Datastore) {
            return ((Datastore) item).getUpdated();
        } else if (item instanceof Organization) {
            return ((Organization) item).getUpdated();
        } else if (item instanceof VirtualDatacenter) {
            return ((VirtualDatacenter) item).getUpdated();
        } else if (item instanceof VdcNetwork) {
            return ((VdcNetwork) item).getUpdated();
        } else if (item instanceof VdcStorageProfile) {
            return ((VdcStorageProfile) item).getUpdated();
        } else if (item instanceof Vapp) {
            return ((Vapp) item).getUpdated();
        } else if (item instanceof VappNetwork) {
            return ((VappNetwork) item).getUpdated();
        } else if (item instanceof VirtualMachine) {
            return ((VirtualMachine) item).getUpdated();
        }
        return null;
    }
}
