/*
 * Request holder naming one stored password by id and a list of savepoints by id, with chained
 * setters.
 */
package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A stored password for encrypted savepoints.
 */
@Data
@Accessors(chain = true)
public class ProvidePasswordRequestDto {

    private List<Long> savepointIds;
    private Long passwordId;
}
