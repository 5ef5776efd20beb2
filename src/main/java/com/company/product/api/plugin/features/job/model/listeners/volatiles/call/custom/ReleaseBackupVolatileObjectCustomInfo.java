/*
 * Holds the storage of an unreleased savepoint by both its numeric id and its uuid, filled only
 * through chained setters.
 */
package com.company.product.api.plugin.features.job.model.listeners.volatiles.call.custom;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Custom info of a savepoint that a job holds and has not released yet: the storage holding it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ReleaseBackupVolatileObjectCustomInfo {

    private Long storageId;
    private String storageUuid;
}
