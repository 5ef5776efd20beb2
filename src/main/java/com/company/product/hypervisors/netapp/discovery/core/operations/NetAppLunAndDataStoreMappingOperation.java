/*
 * Keeps the stored links between NetApp LUNs and VMware datastores in line with discovery results.
 * A datastore matches a LUN when its storage device UUID, lower-cased, equals the WWN that
 * NetAppUtils builds from the LUN's serial number. One scan starts from a NetApp item and checks
 * its LUNs against all datastores, and the other starts from a VMware item and checks its
 * datastores against all LUNs. Both create or update mappings through GenericResolver and delete
 * those no longer matched, while the remove methods clear mappings in bulk by datastore IDs or LUN
 * IDs.
 */
package com.company.product.hypervisors.netapp.discovery.core.operations;

import com.company.product.hypervisors.netapp.discovery.core.exception.NetAppDiscoveryServiceException;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLunAndVmwareDatastoreMapping;
import com.company.product.hypervisors.netapp.discovery.core.services.NetAppLunService;
import com.company.product.hypervisors.netapp.utils.NetAppUtils;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Handle mappings between NetApp LUNs and VMware Datastores
 */
@Service
public class NetAppLunAndDataStoreMappingOperation implements DatastoreMappingRemoveOperation {

    /**
     * Discovery alerter that receives the l7info progress lines of both scans.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    private NetAppLunService netAppLunService;

    /**
     * Deletes every mapping whose datastoreId is in the list; this is the entry point of the
     * DatastoreMappingRemoveOperation interface.
     */
    @Override
    public void removeByDatastoreIds(List<Long> datastoreIds) {
        gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, "datastoreId", datastoreIds);
    }

    public void removeByLunIds(List<Long> lunIds) {
        // Matches through the nested path lun.id, so mappings are selected by the IDs of their
        // LUNs.
        gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, "lun.id", lunIds);
    }

    /**
     * Collects the IDs of all LUNs of the item and deletes their mappings; the datastores
     * themselves stay untouched.
     */
    public void removeMapping(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        List<NetAppLun> luns = netAppLunService.getByDiscoveryItem(di);
        List<Long> lunIds = luns.stream().map(NetAppLun::getId).collect(Collectors.toList());
        removeByLunIds(lunIds);
    }

    public void scanLunAndVmwareDatastoreMapping(NetAppDiscoveryItem di) throws NetAppDiscoveryServiceException {
        try {
            List<NetAppLun> luns = netAppLunService.getByDiscoveryItem(di);
            List<Datastore> datastores = datastoreService.getAll();
            // Several datastores can report the same WWN, so each key holds a list.
            Map<String, List<Datastore>> datastoreMap = new HashMap<>(); // key is storageDeviceUuid LUN WWN

            alerter.l7info(CustomOptions.prefixedBy(di), "netapp.services.discovery.mapping.starting", luns.size(), datastores.size());

            // Create a map so we can easily find the Datastore if present
            for (Datastore datastore: datastores) {
                // A datastore without a storage device UUID cannot match any LUN and is left out
                // of the map.
                String storageDeviceUuid = datastore.getStorageDeviceUuid();
                if (storageDeviceUuid == null) {
                    continue;
                }
                // The key is lower-cased, so a LUN only finds it when createLunWwn returns lower
                // case as well.
                storageDeviceUuid = storageDeviceUuid.toLowerCase(); // WWNs are compared in lower case
                // For example, two datastores that both report the same UUID end up in one list
                // under one key.
                if (!datastoreMap.containsKey(storageDeviceUuid)) {
                    // list contains all datastores that have the same LUN WWN
                    datastoreMap.put(storageDeviceUuid, new ArrayList<>());
                }
                datastoreMap.get(storageDeviceUuid).add(datastore);
            }

            for (NetAppLun lun: luns) {
                // The serial number is turned into the same WWN form that the map keys use.
                String lunWwn = NetAppUtils.createLunWwn(lun.getSerialNumber());

                List<Datastore> datastoreMappings = datastoreMap.get(lunWwn);
                if (datastoreMappings == null) {
                    // a lun does not have a datastore, there must not be a mapping
                    alerter.l7info(CustomOptions.prefixedBy(di), "netapp.services.discovery.mapping.remove.by.lun", lun);
                    // Every existing mapping of this LUN is deleted, since no datastore reports
                    // its WWN.
                    removeByLun(lun);
                } else {
                    // mappings the lun HAS
                    List<NetAppLunAndVmwareDatastoreMapping> currentMappings = getByLun(lun);
                    // mappings not matched by a current datastore will be removed
                    Map<Long, NetAppLunAndVmwareDatastoreMapping> removeCandidates = new HashMap<>();
                    // Keyed by datastore ID; a datastore must be matched in the loop below to keep
                    // its mapping.
                    for (NetAppLunAndVmwareDatastoreMapping mapping : currentMappings) {
                        removeCandidates.put(mapping.getDatastoreId(), mapping);
                    }

                    // add as many mappings as there are datastores or update the mappings if present
                    for (Datastore datastore: datastoreMappings) {
                        Long datastoreId = datastore.getId();
                        // For example, a LUN mapped to datastores 5 and 7 whose WWN is now only on
                        // 7 strikes 7 here, leaving 5 to be deleted below.
                        removeCandidates.remove(datastoreId);
                        // The lookup uses the datastore ID and not the LUN, so a mapping that
                        // belonged to another LUN is moved to this one, which keeps one mapping
                        // per datastore.
                        NetAppLunAndVmwareDatastoreMapping mapping = getByDatastoreId(datastore.getId());
                        if (mapping == null) {
                            mapping = new NetAppLunAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
                        }
                        mapping.setLun(lun);
                        alerter.l7info(CustomOptions.prefixedBy(di), "netapp.services.discovery.mapping.add", mapping);
                        gr.save(mapping);
                    }

                    // remove the still-to-remove mappings
                    for (Map.Entry<Long, NetAppLunAndVmwareDatastoreMapping> stillToDelete : removeCandidates.entrySet()) {
                        // Deletes the mappings whose datastore no longer reports this LUN's WWN.
                        remove(stillToDelete.getValue());
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure ends the scan with a NetAppDiscoveryServiceException, and the mappings
            // saved before it are not undone here.
            throw new NetAppDiscoveryServiceException(t);
        }
    }


    /**
     * Works from the VMware side: each datastore of the item is checked against every known LUN
     * and gains, keeps or loses its single mapping.
     */
    public void scanVolumeAndVmwareDatastoreMapping(VmwareDiscoveryItem di) throws NetAppDiscoveryServiceException {
        try {
            // LUN WWN -> LUN
            Map<String, NetAppLun> lunMap = new HashMap<>();

            // all datastores of the VMware item are matched against all known LUNs
            List<Datastore> datastores = datastoreService.getByDi(di);
            // All LUNs across every NetApp item are read, since a datastore may sit on any of
            // them.
            List<NetAppLun> luns = netAppLunService.getAll();

            // Unlike the NetApp-side scan, this logs the full lists and not their sizes.
            alerter.l7info(CustomOptions.prefixedBy(di), "netapp.services.discovery.mapping.starting", luns.toString(), datastores.toString());

            for (NetAppLun lun: luns) {
                // When two LUNs produce the same WWN, the one read later replaces the earlier in
                // the map.
                lunMap.put(NetAppUtils.createLunWwn(lun.getSerialNumber()), lun);
            }

            for (Datastore datastore: datastores) {
                // A datastore without a storage device UUID gets a null LUN, which sends it to the
                // removal branch.
                NetAppLun lun = (datastore.getStorageDeviceUuid() != null) ? lunMap.get(datastore.getStorageDeviceUuid().toLowerCase()) : null;
                NetAppLunAndVmwareDatastoreMapping mapping = getByDatastoreId(datastore.getId());
                if (lun != null) {
                    if (mapping == null) {
                        mapping = new NetAppLunAndVmwareDatastoreMapping().setDatastoreId(datastore.getId());
                    }
                    mapping.setLun(lun);
                    alerter.l7info("netapp.services.discovery.mapping.add", mapping);
                    gr.save(mapping);
                } else {
                    // Deletion only happens when a mapping exists, so unmatched datastores with no
                    // mapping cause no write.
                    if (mapping != null) {
                        alerter.l7info("netapp.services.discovery.mapping.remove", mapping);
                        remove(mapping);
                    }
                }
            }

        } catch (Throwable t) {
            throw new NetAppDiscoveryServiceException(t);
        }
    }

    /**
     * Deletes the mappings of every datastore of the VMware item, for example before the item
     * itself goes away.
     */
    public void removeVmwareDatastoreMapping(VmwareDiscoveryItem di) throws NetAppDiscoveryServiceException {
        try {
            List<Long> datastoreIds = new ArrayList<>();
            List<Datastore> datastores = datastoreService.getByDi(di);
            for (Datastore datastore : datastores) {
                datastoreIds.add(datastore.getId());
            }
            // An item without datastores passes an empty list.
            removeByDatastoreIds(datastoreIds);
        } catch (DatastoreServiceException e) {
            throw new NetAppDiscoveryServiceException(e);
        }
    }

    /**
     * Returns null when the datastore has no mapping.
     */
    public NetAppLun getLun(Long datastoreId) {
        NetAppLunAndVmwareDatastoreMapping mapping = getByDatastoreId(datastoreId);
        return (mapping == null) ? null : mapping.getLun();
    }

    // INTERNALS

    private void remove(NetAppLunAndVmwareDatastoreMapping mapping) {
        // Deletes by primary key, as a removal by attribute.
        gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, "id", mapping.getId());
    }

    private NetAppLunAndVmwareDatastoreMapping getByDatastoreId(Long datastoreId) {
        // Expects at most one mapping per datastore ID, which both scans keep by reusing the
        // mapping they find.
        return gr.getSingleByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null, "datastoreId", datastoreId);
    }

    private List<NetAppLunAndVmwareDatastoreMapping> getByLun(NetAppLun lun) {
        // Returns every mapping that points at the given LUN.
        return gr.getMultipleByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null,"lun", lun);
    }

    private void removeByLun(NetAppLun lun) {
        // Deletes all mappings of the LUN in one call, matched on the lun attribute.
        gr.removeByAttribute(NetAppLunAndVmwareDatastoreMapping.class, null,"lun", lun);
    }
}
