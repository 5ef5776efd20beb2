/*
 * Converts VMware savepoint metadata into its API DTO field by field, and refuses metadata of any
 * other kind.
 */
package com.company.product.hypervisors.vmware.savepoint.facade;

import com.company.product.api.services.job.management.dto.SavepointMetadataDto;
import com.company.product.hypervisors.vmware.savepoint.core.VmwareSavepointMetadata;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.savepoint.facade.SavepointFacadeIntegration;
import com.company.product.services.savepoint.processing.SavepointMetadata;

import org.springframework.stereotype.Component;

/**
 * Turns the metadata of VMware savepoints into their DTO.
 */
@Component
public class VmwareSavepointFacadeIntegration implements SavepointFacadeIntegration {

    @Override
    public SavepointMetadataDto create(SavepointMetadata savepointMetadata) {
        // instanceof is false for null, so a null argument is refused here too, with null in the
        // message.
        if (!(savepointMetadata instanceof VmwareSavepointMetadata)) {
            throw new FeatureNotSupportedException("unsupported savepoint metadata: " + savepointMetadata);
        }
        VmwareSavepointMetadata metadata = (VmwareSavepointMetadata) savepointMetadata;
        // The maps are handed over as the same instances, so a change to one shows in the other.
        return new VmwareSavepointMetadataDto()
                .setLuVid(metadata.getLuVid())
                .setFolderVid(metadata.getFolderVid())
                .setConfigurationDatastoreVid(metadata.getConfigurationDatastoreVid())
                .setDiskMap(metadata.getDiskMap())
                .setNicMap(metadata.getNicMap());
    }
}
