/*
 * Carries one flag for a savepoint listing request that chooses whether expired savepoints come
 * back.
 */
package com.company.product.api.services.job.summary.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Asks for the savepoints of all repositories, with or without the expired ones.
 */
@Data
@Accessors(chain = true)
public class ListSavepointsRequest {

    /**
     * A primitive that defaults to false, so expired savepoints are left out unless the flag is
     * set.
     */
    private boolean includeExpiredSavepoints;
}
