/*
 * Lombok data class with chained setters; a resource can point to a parent resource by id.
 */
package com.company.product.api.services.aptare.dto;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A backup repository or tape device as a storage resource. Capacities are in KB.
 */
@Data
@Accessors(chain = true)
public class StorageResourceDto {

    private String storageResourceId;
    /**
     * Refers to another resource's storageResourceId, which nests one resource under another.
     */
    private String parentStorageResourceId;
    private String name;
    private String type;
    private String description;
    private String mediaType;
    private long totalCapacityKB;
    private long usedCapacityKB;
    /**
     * A free-form string map; this class fixes no keys.
     */
    private Map<String, String> hostInfo;
}
