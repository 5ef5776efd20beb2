/*
 * Static checks that classify a backup's encryption metadata. One check looks for missing KMS key
 * fields, one looks for salt or IV, and one combines the first with missing salt or IV to flag a
 * savepoint as corrupted.
 */
package com.company.product.services.savepoint.util;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.services.savepoint.core.SavepointServiceException;

public class EncryptionUtils {

    /**
     * True as soon as any one of the hash, account, region or KMS UUID is null.
     */
    public static boolean isEmptyKmsKeyInfo(BackupEncryptionInfo backupEncryptionInfo) {
        return backupEncryptionInfo.getKHash() == null || backupEncryptionInfo.getAccountUuid() == null ||
                backupEncryptionInfo.getRegionUuid() == null || backupEncryptionInfo.getKmsUuid() == null;
    }

    /**
     * Corrupted means the key reference is incomplete and at least one of salt or IV is also
     * absent.
     */
    public static boolean isCorruptedSavepoint(BackupEncryptionInfo backupEncryptionInfo) throws SavepointServiceException {
        return isEmptyKmsKeyInfo(backupEncryptionInfo) && (backupEncryptionInfo.getSalt() == null || backupEncryptionInfo.getIv() == null);
    }

    /**
     * True when either value is set, even if the other is null.
     */
    public static boolean isExistingEncryptionCondition(BackupEncryptionInfo backupEncryptionInfo) {
        return backupEncryptionInfo.getSalt() != null || backupEncryptionInfo.getIv() != null;
    }
}
