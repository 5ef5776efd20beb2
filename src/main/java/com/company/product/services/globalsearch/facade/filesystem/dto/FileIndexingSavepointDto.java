/*
 * Lombok-generated savepoint record whose setters return the same instance for chaining.
 */
package com.company.product.services.globalsearch.facade.filesystem.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FileIndexingSavepointDto {

    private long fileIndexingSavepointId;

    /**
     * Excluded fields are left out of equals and hashCode, so savepoints match by savepoint id,
     * index UUID and both backup UUIDs.
     */
    @EqualsAndHashCode.Exclude
    private long fileIndexingSavepointCreated;

    private String indexUuid;

    @EqualsAndHashCode.Exclude
    private long backupObjectId;

    @EqualsAndHashCode.Exclude
    private long backupRepositoryId;

    private String backupRepositoryUuid;

    private String backupObjectUuid;

    @EqualsAndHashCode.Exclude
    private long savepointId;
}
