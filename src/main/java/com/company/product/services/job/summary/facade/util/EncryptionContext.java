/*
 * Records the backup encryption mode and password id for both the current and the previous
 * settings, and answers whether each changed. Fields are set once in the constructor and read
 * through Lombok getters.
 */
package com.company.product.services.job.summary.facade.util;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.annotations.N;

import java.util.Objects;

import lombok.Getter;

@Getter
public class EncryptionContext {

    private ApiConstants.BACKUP_ENCRYPTION currentEncryptionMode;
    private ApiConstants.BACKUP_ENCRYPTION previousEncryptionMode;
    private Long currentEncryptionPasswordId;
    private Long previousEncryptionPasswordId;

    public EncryptionContext(@N ApiConstants.BACKUP_ENCRYPTION currentEncryptionMode,
                             @N ApiConstants.BACKUP_ENCRYPTION previousEncryptionMode,
                             @N Long currentEncryptionPasswordId,
                             @N Long previousEncryptionPasswordId) {
        this.currentEncryptionMode = currentEncryptionMode;
        this.previousEncryptionMode = previousEncryptionMode;
        this.currentEncryptionPasswordId = currentEncryptionPasswordId;
        this.previousEncryptionPasswordId = previousEncryptionPasswordId;
    }

    /**
     * With no previous mode, an absent or NONE current mode counts as unchanged. For example,
     * previous null and current NONE gives true. Otherwise the two enum constants are compared by
     * identity.
     */
    public boolean isSameEncryptionModeBeforeAndCurrent() {
        if (previousEncryptionMode == null) {
            return currentEncryptionMode == null || ApiConstants.BACKUP_ENCRYPTION.NONE.equals(currentEncryptionMode);
        }
        return currentEncryptionMode == previousEncryptionMode;
    }

    public boolean isSamePasswordBeforeAndCurrent() {
        // Two null ids count as the same password, and a null id against a non-null one counts as
        // different.
        return Objects.equals(currentEncryptionPasswordId, previousEncryptionPasswordId);
    }
}
