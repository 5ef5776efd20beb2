/*
 * Names the password only by its stored id, and the savepoints as a boxed Long array.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Checks whether a stored password opens the given savepoints.
 */
@Data
@Accessors(chain = true)
public class CheckCorrectSavepointPasswordRequest {

    private Long passwordId;

    private Long[] savepointIds;
}
