/*
 * Result holder of checkAllValidSavepointEncryption. The all-args constructor takes
 * hasEncryptedSavepoint and then valid, both primitive booleans that default to false.
 */
package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Whether the sources have encrypted savepoints, and whether all of them can be read as they are.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class CheckAllSavepointEncryptionResponseDto {

    private boolean hasEncryptedSavepoint;
    private boolean valid;
}
