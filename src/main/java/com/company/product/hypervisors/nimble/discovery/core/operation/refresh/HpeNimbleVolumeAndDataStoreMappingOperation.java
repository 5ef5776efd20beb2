/*
 * Links Nimble volumes to hypervisor datastores by matching each datastore's storage device UUID
 * against a volume's serial number, and stores those links as mapping records in GenericResolver.
 * createMappingObject collects datastores from every registered storage reader integration and
 * returns new mappings without saving them. scanVolumeAndDatastoreMapping works on a datastore
 * list supplied by the caller. It repoints or creates a mapping for each matching datastore,
 * deletes the mapping of any datastore that no longer matches a volume, and saves the rest in one
 * batch. The remove methods delete mappings by datastore ID, including through the
 * DatastoreMappingRemoveOperation interface.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolumeAndDatastoreMapping;
import com.company.product.hypervisors.vmware.discovery.core.operations.DatastoreMappingRemoveOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.integration.IntegrationLocatorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HpeNimbleVolumeAndDataStoreMappingOperation implements DatastoreMappingRemoveOperation {

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private GenericResolver genericResolver;

    public HpeNimbleVolumeAndDataStoreMappingOperation(IntegrationLocatorService integrationLocator, GenericResolver gr) {
        this.integrationLocatorService = integrationLocator;
        this.genericResolver = gr;
    }

    /**
     * Returns new, unsaved mapping objects, one for each datastore whose UUID matches a volume;
     * the caller must save them. Unlike scanVolumeAndDatastoreMapping, it does not look up an
     * existing mapping for the datastore first.
     */
    public List<HpeNimbleVolumeAndDatastoreMapping> createMappingObject(List<HpeNimbleVolume> volumes) {
        List<Storage> storages = new ArrayList<>();
        integrationLocatorService.getIntegrations(HypervisorStorageReaderIntegration.class)
                .getIntegrations()
                .forEach(storageReader -> storages.addAll(storageReader.getAllStorage()));
        Map<String, HpeNimbleVolume> volumeMap = createVolumeMapBySerialNumber(volumes);
        List<HpeNimbleVolumeAndDatastoreMapping> result = new ArrayList<>();
        for (Storage datastore : storages) {
            // A datastore matches when its storage device UUID equals a volume's serial number.
            // For example, UUID "abc" picks the volume with serial "abc", while an unmatched UUID
            // gets null and is skipped.
            HpeNimbleVolume volume = volumeMap.get(datastore.getStorageDeviceUuid());
            if (volume != null) {
                HpeNimbleVolumeAndDatastoreMapping mappingObject = createVolumeAndDatastoreMappingObject(datastore, volume);
                result.add(mappingObject);
            }
        }
        return result;
    }

    public void scanVolumeAndDatastoreMapping(List<HpeNimbleVolume> volumes, List<Storage> storages) {
        Map<String, HpeNimbleVolume> volumeMap = createVolumeMapBySerialNumber(volumes);
        List<HpeNimbleVolumeAndDatastoreMapping> result = new ArrayList<>();
        for (Storage datastore : storages) {
            // The existing mapping is read before the volume check so that a mapping left over
            // from an earlier scan can be found and removed when its datastore no longer matches
            // any volume.
            HpeNimbleVolumeAndDatastoreMapping mappingObject = this.getByDatastoreId(datastore.getId());
            HpeNimbleVolume volume = volumeMap.get(datastore.getStorageDeviceUuid());
            if (volume != null) {
                if (mappingObject == null) {
                    mappingObject = createVolumeAndDatastoreMappingObject(datastore, volume);
                } else {
                    // Reuses the existing record, so the datastore keeps a single mapping that now
                    // points at the current volume.
                    mappingObject.setNimbleVolumeId(volume.getId());
                }
                result.add(mappingObject);
            } else if (mappingObject != null) {
                // Stale mappings are deleted immediately, one at a time by their own id, rather
                // than batched with the save below.
                genericResolver.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null, "id", mappingObject.getId());
            }
        }
        // A single save covers both new and updated mappings. With no datastores, or no matches,
        // an empty list is saved.
        genericResolver.save(result);
    }

    private HpeNimbleVolumeAndDatastoreMapping getByDatastoreId(Long datastoreId) {
        return genericResolver.getSingleByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null, "datastoreId", datastoreId);
    }

    private HpeNimbleVolumeAndDatastoreMapping createVolumeAndDatastoreMappingObject(Storage datastore, HpeNimbleVolume volume) {
        HpeNimbleVolumeAndDatastoreMapping mappingObject = new HpeNimbleVolumeAndDatastoreMapping();
        mappingObject.setDatastoreId(datastore.getId());
        mappingObject.setNimbleVolumeId(volume.getId());
        return mappingObject;
    }

    /**
     * Keys are serial numbers. If two volumes share a serial, the later one in the list overwrites
     * the earlier. A null serial becomes the HashMap null key, which a datastore with a null UUID
     * would match.
     */
    private Map<String, HpeNimbleVolume> createVolumeMapBySerialNumber(List<HpeNimbleVolume> volumes) {
        Map<String, HpeNimbleVolume> volumeMap = new HashMap<>();
        for (HpeNimbleVolume volume : volumes) {
            volumeMap.put(volume.getSerialNumber(), volume);
        }
        return volumeMap;
    }

    /**
     * Despite the parameter name, the list holds datastores, and only their IDs are used to find
     * mappings.
     */
    public void removeDatastoreMapping(List<Storage> mappings) {
        List<Long> datastoreMappingIds = mappings.stream()
                .map(Storage::getId)
                .collect(Collectors.toList());
        removeByDatastoreIds(datastoreMappingIds);
    }

    @Override
    public void removeByDatastoreIds(List<Long> datastoreIds) {
        // Passes the whole ID list as the value of the datastoreId attribute in one resolver call.
        genericResolver.removeByAttribute(HpeNimbleVolumeAndDatastoreMapping.class, null, "datastoreId", datastoreIds);
    }
}
