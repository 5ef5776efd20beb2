/*
 * Synchronizes the stored volume records of one Nimble discovery item with what the array's API
 * reports. run stores the item, and an API accessor built from its host, port and credentials, in
 * fields that the private helpers then read, so the helpers only work after run has set them.
 * Volumes are fetched as an id list followed by one detail call each. They are matched to stored
 * volumes by API volume id and split into new records and updated existing ones. Stored volumes
 * absent from the API are removed by database id before the new and updated ones are saved
 * together.
 */
package com.company.product.hypervisors.nimble.discovery.core.operation.refresh;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.model.RefreshProgressStatus;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RefreshVolumeOperation {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private GenericResolver genericResolver;

    @Autowired
    private NimbleApiAccessorFactory accessorFactory;

    /**
     * Accessor built at the start of each run from the current discovery item and reused by
     * getVolumesWithDetailData for every API call of that run.
     */
    private NimbleApiAccessor apiAccessor;

    /**
     * Item being refreshed; getExistingVolumes filters stored volumes by it and map() attaches it
     * to every new or updated volume.
     */
    private HpeNimbleDiscoveryItem discoveryItem;

    /**
     * Assigns the same collaborators that the annotated fields declare, so the class can also be
     * built directly with explicit dependencies.
     */
    public RefreshVolumeOperation(@Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
                                  GenericResolver genericResolver,
                                  NimbleApiAccessorFactory accessorFactory) {
        this.alerter = alerter;
        this.genericResolver = genericResolver;
        this.accessorFactory = accessorFactory;
    }

    /**
     * Example: stored volumes A (API id a) and B (API id b), and the API returns a and c. Then c
     * becomes a new volume, A is updated in place, B's database id is removed, and the result is
     * [c, A], with new volumes first. Progress is reported once, before the API calls.
     */
    public List<HpeNimbleVolume> run(HpeNimbleDiscoveryItem discoveryItemParam, ProgressListener progressListener) {
        this.discoveryItem = discoveryItemParam;
        this.apiAccessor = getApiAccessor(this.discoveryItem);

        alerter.l7info(getPrefixedOptions(discoveryItem), "hpe.nimble.services.volume.start", discoveryItem.getDeviceTypeName(), discoveryItem.getName());

        progressListener.report(RefreshProgressStatus.REFRESH_VOLUME.getPercent());
        List<HpeNimbleApiVolumeDto> apiVolumes = getVolumesWithDetailData();
        alerter.l7info(getPrefixedOptions(discoveryItem), "hpe.nimble.services.accessor.dump", discoveryItem.getName(), discoveryItem.getDeviceTypeName(), apiVolumes.toString());

        Map<String, HpeNimbleVolume> existingVolumes = getExistingVolumes();
        List<HpeNimbleVolume> newVolumes = getNewNimbleVolume(apiVolumes, existingVolumes);
        List<HpeNimbleVolume> updateVolumes = updateExistingVolume(apiVolumes, existingVolumes);
        List<Long> outOfDateVolumeIds = findOutOfDateVolumeIds(updateVolumes, existingVolumes.values().stream());

        List<HpeNimbleVolume> latestVolumes = Stream.of(newVolumes, updateVolumes)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Removal is skipped when nothing is stale, so an empty id list never reaches the
        // resolver.
        if (outOfDateVolumeIds.size() > 0) {
            genericResolver.remove(HpeNimbleVolume.class, outOfDateVolumeIds);
        }
        // New and updated volumes are saved in one call, after the stale ones have been removed.
        genericResolver.save(latestVolumes);

        alerter.l7info(getPrefixedOptions(discoveryItem), "hpe.nimble.services.volume.end", discoveryItem.getName(), discoveryItem.getDeviceTypeName(), latestVolumes.toString());
        return latestVolumes;
    }

    private NimbleApiAccessor getApiAccessor(HpeNimbleDiscoveryItem discoveryItem) {
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());

        return accessorFactory.getNimbleApiAccessor(serverDto, userDto);
    }

    /**
     * Keeps only API volumes whose id matches a stored volume and overwrites that stored entity's
     * fields, returning the same instances held in the map.
     */
    private List<HpeNimbleVolume> updateExistingVolume(List<HpeNimbleApiVolumeDto> apiVolumes, Map<String, HpeNimbleVolume> existingVolumes) {
        return apiVolumes.stream()
                .filter(apiVolume -> existingVolumes.containsKey(apiVolume.getId()))
                .map(apiVolume -> {
                    HpeNimbleVolume existingVolume = existingVolumes.get(apiVolume.getId());
                    map(existingVolume, apiVolume);
                    return existingVolume;
                })
                .collect(Collectors.toList());
    }

    /**
     * Complement of updateExistingVolume: each API volume with no stored match gets a fresh entity
     * filled by map().
     */
    private List<HpeNimbleVolume> getNewNimbleVolume(List<HpeNimbleApiVolumeDto> apiVolumes, Map<String, HpeNimbleVolume> existingVolumes) {
        return apiVolumes.stream()
                .filter(apiVolume -> !existingVolumes.containsKey(apiVolume.getId()))
                .map(apiVolume -> {
                    HpeNimbleVolume newVolume = new HpeNimbleVolume();
                    map(newVolume, apiVolume);
                    return newVolume;
                })
                .collect(Collectors.toList());
    }

    /**
     * The list call returns volumes carrying only ids, and each id triggers a separate detail
     * call. Ids whose detail lookup returns an empty Optional are dropped, so three listed ids
     * with one missing detail yield two volumes.
     */
    private List<HpeNimbleApiVolumeDto> getVolumesWithDetailData() {
        List<HpeNimbleApiVolumeDto> volumeWithIdOnly = apiAccessor.getVolumes();
        return volumeWithIdOnly.stream()
                .map(volume -> apiAccessor.getVolume(volume.getId()))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    //Filter id of Volume not coming from API. (out-dated Volume) and need to be removed
    private List<Long> findOutOfDateVolumeIds(List<HpeNimbleVolume> upToDateVolumes, Stream<HpeNimbleVolume> existingVolumes) {
        // Collected as a List, so each contains check below scans all up-to-date ids.
        List<Long> upToDateVolumeIds = upToDateVolumes.stream()
                .map(HpeNimbleVolume::getId)
                .collect(Collectors.toList());

        // Null and negative ids are skipped, so only stored volumes with a non-negative database
        // id can be scheduled for removal.
        return existingVolumes.map(HpeNimbleVolume::getId)
                .filter(id -> id != null && id >= 0)
                .filter(id -> !upToDateVolumeIds.contains(id))
                .collect(Collectors.toList());
    }

    /**
     * Keys the stored volumes of this discovery item by their API volume id; Collectors.toMap
     * throws IllegalStateException if two stored volumes share that id.
     */
    private Map<String, HpeNimbleVolume> getExistingVolumes() {
        List<HpeNimbleVolume> volumes = genericResolver.getMultipleByAttribute(HpeNimbleVolume.class,
                null,
                "discoveryItem", discoveryItem);
        return volumes.stream().collect(Collectors.toMap(HpeNimbleVolume::getApiVolumeId, volume -> volume));
    }

    /**
     * Copies name, API id, serial number and snapshot count from the DTO and links the volume to
     * the current discovery item; used for both new and existing volumes.
     */
    private void map(HpeNimbleVolume volume, HpeNimbleApiVolumeDto apiVolume) {
        volume.setName(apiVolume.getName());
        volume.setApiVolumeId(apiVolume.getId());
        volume.setSerialNumber(apiVolume.getSerialNumber());
        volume.setSnapshotCount(apiVolume.getSnapShotCount());

        //map relationship
        volume.setDiscoveryItem(discoveryItem);
    }

    /**
     * Builds log options prefixed by the given discovery item; every log call in run passes the
     * current item.
     */
    Options getPrefixedOptions(HpeNimbleDiscoveryItem discoveryItem) {
        return CustomOptions.prefixedBy(discoveryItem);
    }
}
