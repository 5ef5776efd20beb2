/*
 * Gathers the inputs for creating an S3CompatibleDiscoveryItem: name, endpoint, region names,
 * credentials, pinned key, the certificate auto-accept flag and an item reference. Lombok adds a
 * getter and a chained setter for each field.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.call;

import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request to create {@link S3CompatibleDiscoveryItem}
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateDiscoveryItemRequest {
    /**
     * Discovery item name.
     */
    private String name;
    private String endpoint;
    private List<String> regions;
    /**
     * One declaration makes three String fields, and each gets its own getter and setter.
     */
    private String accessKey, secretAccessKey, pinnedKey;
    private Boolean isAcceptNewCertificateAutomatically;
    private S3CompatibleDiscoveryItem discoveryItem;
}
