/*
 * Request holder with a single boxed repository id and a chained setter; it carries no other
 * options.
 */
package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Repairs an interrupted space reclaim of a repository.
 */
@Data
@Accessors(chain = true)
public class RepairSpaceReclaimRequestDto {

    private Long repositoryId;
}
