/*
 * Parameters for creating a disk image on a Nutanix cluster, built through Lombok's chained
 * setters. toString prints every field except the progress listener.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A disk image to create in the storage container of a Nutanix cluster: uploaded from a local
 * file, or fetched by the cluster from a URL and checked against the checksum.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateImageRequest {

    private NutanixDiscoveryItem discoveryItem;

    private String imageName;

    private String description;

    /**
     * Uuid of the storage container that receives the image.
     */
    private String storageContainerUuid;

    private String diskUrl;

    @N
    private String diskChecksum;

    @N
    private File imageFile;

    /**
     * Whether the image file is uploaded; otherwise the cluster fetches the disk from the URL.
     */
    private boolean uploadFile;

    /**
     * Left out of toString. It carries the N annotation, as the checksum and the image file do.
     */
    @N
    @ToString.Exclude
    private ProgressListener progressListener;
}
