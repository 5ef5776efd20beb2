/*
 * Request holder for checkCorrectSavepointPassword: a list of savepoint ids and the Long id of one
 * stored password.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Checks a stored password against encrypted savepoints.
 */
@Data
@Accessors(chain = true)
public class CheckCorrectSavepointPasswordRequestDto {

    private List<Long> savepointIds;
    private Long passwordId;
}
