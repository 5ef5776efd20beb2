/*
 * Holds the storage of an uncommitted savepoint by numeric id and uuid, plus the backup object's
 * source type as free text, all set by chained setters.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Custom info of a savepoint that a job started but has not committed: the storage holding it and
 * the source type of its backup object.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UncommittedSavepointVolatileObjectCustomInfo {

    private Long storageId;
    private String storageUuid;
    private String backupObjectSourceType;
}
