/*
 * Holds four separate flags that answer a target check; each is a primitive boolean, so any flag
 * left unset reads as false.
 */
package com.company.product.api.services.externaldatabase.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Whether the target database exists, is empty, fits the product and needs new credentials.
 */
@Data
@Accessors(chain = true)
public class CheckTargetDatabaseResponseDto {

    private boolean existing;
    private boolean empty;
    private boolean compatible;
    private boolean updateCredentials;
}
