/*
 * Lombok generates getters, setters, equals, hashCode and toString from the fields, and chained
 * accessors make each setter return this, so a record can be built in one expression.
 */
package com.company.product.api.services.aptare.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One savepoint as a backup record of a session. Times are epoch milliseconds in UTC; sizes are
 * in KB.
 */
@Data
@Accessors(chain = true)
public class BackupDto {

    private String sessionId;
    private String backupId;
    private String displayBackupId;
    /**
     * Shares its constant names with SessionDto.TYPE, but that enum also has RECOVERY_VMS.
     */
    private TYPE type;
    private int dedupRatio;
    private int compressedRatio;
    private String locationPath;
    private String locationName;
    private String policyId;
    private String storageResourceId;
    private long dataSizeKB;
    private long backupSizeKB;
    private IS_ENCRYPTED isEncrypted;
    /**
     * Boxed Long, so null can mean unset; the primitive ratios and sizes above read 0 instead.
     */
    private Long expiryDate;
    private Long startDate;
    private Long finishDate;

    public enum TYPE {
        BACKUP_FULL,
        BACKUP_INCR
    }

    public enum IS_ENCRYPTED {
        Y,
        N
    }
}
