/*
 * Deletes inventory rows that discovery marked as no longer present, given as a map from inventory
 * type to the ids of that type. run works through a fixed sequence of types, from VMs and vApp
 * networks out to organizations, hosts and datastores. Each type is handled by remove, which loads
 * the rows by id, drops network mappings for the two network types, and deletes the rows. A
 * failure inside one type is reported through the discovery alerter and swallowed, so the later
 * types in the sequence still run.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcStorageProfile;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes the vCloud items planned for removal, children before their parents. A type that fails
 * is logged and the others still go.
 */
@Component("VcloudRemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private NetworkMappingService networkMappingService;

    /**
     * Receives the warning before each type's deletion and any error that a type raises.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * Lookups use VcloudConstants.TYPE values as map keys, so the map must be keyed by them; types
     * not in the sequence below, such as vCenters or directors, are never removed here even if the
     * map holds them.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(Map<HasTypeId, Set<Long>> plannedForRemoval) throws VcloudDiscoveryServiceException {
        try {
            // VMs go before vApps, and datacenters before organizations, matching the parent
            // references that the item removal walks.
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_VM, VirtualMachine.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK, VappNetwork.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_VAPP, Vapp.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_VDC_NETWORK, VdcNetwork.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_VDC_STORAGE_PROFILE, VdcStorageProfile.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_VDC, VirtualDatacenter.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_ORG, Organization.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_HOST, Host.class);
            remove(plannedForRemoval, VcloudConstants.TYPE.VCLOUD_DATASTORE, Datastore.class);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }

    private void remove(Map<HasTypeId, Set<Long>> plannedForRemoval, VcloudConstants.TYPE type, Class<?> clazz) {
        // A type missing from the map, or mapped to an empty set, is skipped with no log line and
        // no query.
        Set<Long> ids = plannedForRemoval.get(type);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try {
            // The ids are logged before loading, so the warning appears even when the load or
            // delete then fails.
            alerter.l7warn("vcloud.services.discovery.ict.about.to.remove", ids.toString());
            // clazz must be the entity class that matches type, since the ids are looked up as
            // rows of that class.
            List<?> items = gr.get(clazz, ids);
            // Only the two network types carry network mappings; each row's vid is removed in a
            // separate call.
            if (type == VcloudConstants.TYPE.VCLOUD_VDC_NETWORK || type == VcloudConstants.TYPE.VCLOUD_VAPP_NETWORK) {
                for (Object item : items) {
                    networkMappingService.removeAllByNetworkVid(java.util.Collections.singletonList(InventoryTypeService.toVid(item)));
                }
            }
            gr.remove(items);
        } catch (Throwable t) {
            // The failing type's rows stay in place, and run goes on with the next type.
            alerter.error(t);
        }
    }
}
