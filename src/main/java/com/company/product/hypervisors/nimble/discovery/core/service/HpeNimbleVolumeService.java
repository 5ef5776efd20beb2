/*
 * Works on HPE Nimble volumes in two places: the array's API, reached through an accessor built
 * from a discovery item's host, port and credentials, and the stored volume records, handled by
 * the CRUD operation. Cloning calls the API and copies fields of the returned volume into a
 * response together with the discovery item. Deleting an API volume looks the volume up first and
 * deletes it only if found. Lookups by vid or datastore id, listing and record deletion simply
 * delegate to the CRUD operation.
 */
package com.company.product.hypervisors.nimble.discovery.core.service;

import com.company.product.hypervisors.nimble.discovery.core.dto.CloneHpeNimbleVolumeResponse;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleVolume;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudHpeNimbleVolumeOperation;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessor;
import com.company.product.lib.nimble.api.accessor.NimbleApiAccessorFactory;
import com.company.product.lib.nimble.dto.CloneVolumeCommand;
import com.company.product.lib.nimble.dto.HpeNimbleApiVolumeDto;
import com.company.product.lib.nimble.dto.HpeNimbleServerDto;
import com.company.product.lib.nimble.dto.HpeNimbleUserDto;
import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class HpeNimbleVolumeService {

    @Autowired
    private CrudHpeNimbleVolumeOperation volumeCrudOperation;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private NimbleApiAccessorFactory apiAccessorFactory;

    /**
     * Assigns the same three collaborators that the container injects into the annotated fields,
     * so an instance built directly with new is usable.
     */
    public HpeNimbleVolumeService(CrudHpeNimbleVolumeOperation volumeCrudOperation,
                                  @Qualifier("AlerterDiscovery") Alerter<EventConstants.SOURCE> alerter,
                                  NimbleApiAccessorFactory apiAccessorFactory) {
        this.volumeCrudOperation = volumeCrudOperation;
        this.alerter = alerter;
        this.apiAccessorFactory = apiAccessorFactory;
    }

    /**
     * The command goes to the API unchanged, and no stored volume record is written here; the
     * response carries the API id, name, serial number, snapshot count and target name.
     */
    public CloneHpeNimbleVolumeResponse cloneHpeNimbleVolume(HpeNimbleDiscoveryItem discoveryItem,
                                                             CloneVolumeCommand command) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        HpeNimbleApiVolumeDto apiVolumeDto = apiAccessor.cloneVolume(command);

        return new CloneHpeNimbleVolumeResponse()
                .setDiscoveryItem(discoveryItem)
                .setApiVolumeId(apiVolumeDto.getId())
                .setName(apiVolumeDto.getName())
                .setSerialNumber(apiVolumeDto.getSerialNumber())
                .setSnapshotCount(apiVolumeDto.getSnapShotCount())
                .setTargetName(apiVolumeDto.getTargetName());
    }

    /**
     * Asks the factory for an accessor on every call, with server and credentials taken from the
     * discovery item. A caller that needs the API twice, as deleteApiVolume does, therefore
     * requests it twice.
     */
    private NimbleApiAccessor getApiAccessor(HpeNimbleDiscoveryItem discoveryItem) {
        HpeNimbleServerDto serverDto = new HpeNimbleServerDto(discoveryItem.getHost(), discoveryItem.getPort());
        HpeNimbleUserDto userDto = new HpeNimbleUserDto(discoveryItem.getUsername(), discoveryItem.getPassword());
        return apiAccessorFactory.getNimbleApiAccessor(serverDto, userDto);
    }

    public void deleteApiVolume(HpeNimbleDiscoveryItem discoveryItem, String apiVolumeId) {
        // A missing volume is not an error: the delete is skipped and an info alert carrying the
        // device type name and the volume id is raised.
        if (isHpeNimbleVolumeExisted(discoveryItem, apiVolumeId)) {
            NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
            apiAccessor.deleteVolume(apiVolumeId);
        } else {
            alerter.l7info("hpe.nimble.services.volume.volatile.not.found",
                    new Object[]{discoveryItem.getDeviceTypeName(), apiVolumeId});
        }
    }

    public Optional<HpeNimbleVolume> getVolumeByVolumeVid(String volumeVid) {
        return volumeCrudOperation.getVolumeByVolumeVid(volumeVid);
    }

    /**
     * True when the API returns a volume for the id; uses its own accessor request.
     */
    public boolean isHpeNimbleVolumeExisted(HpeNimbleDiscoveryItem discoveryItem, String volumeId) {
        NimbleApiAccessor apiAccessor = getApiAccessor(discoveryItem);
        return apiAccessor.getVolume(volumeId).isPresent();
    }

    public Optional<HpeNimbleVolume> getVolumeByDatastoreId(Long datastoreId) {
        return volumeCrudOperation.getVolumeByDatastoreId(datastoreId);
    }

    public void deleteHpeNimbleVolume(HpeNimbleVolume volume) {
        volumeCrudOperation.deleteHpeNimbleVolume(volume);
    }

    public List<HpeNimbleVolume> getAllVolumes() {
        return volumeCrudOperation.getAllVolumes();
    }
}
