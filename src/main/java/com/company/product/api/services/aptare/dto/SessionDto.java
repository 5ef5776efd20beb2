/*
 * Lombok data class with chained setters; parent and child sessions share one shape, and a
 * finished session can carry its savepoint as a nested BackupDto.
 */
package com.company.product.api.services.aptare.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A job run (parent session) or one of its steps (child session) as the collector reports it.
 * Times are epoch milliseconds in UTC; sizes are in KB.
 */
@Data
@Accessors(chain = true)
public class SessionDto {

    private String sessionId;
    /**
     * Links a child session to the sessionId of its parent.
     */
    private String parentSessionId;
    private String sessionName;
    private String policyId;
    private IS_ACTIVE isActive;
    private TYPE type;
    private String category;
    /**
     * Boxed, so a session without an end may leave endTime null.
     */
    private Long startTime;
    private Long endTime;
    private String state;
    private String status;
    /**
     * Primitive int and long counters and sizes default to 0, so an unset value cannot be told
     * from a real zero.
     */
    private int summaryStatus;
    private int numOfErrors;
    private int numOfWarnings;
    private long totalSourceSizeKB;
    private long transferredSizeKB;
    private long readSizeKB;
    private long usedSourceSizeKB;
    private long dataSizeKB;
    private long backupSizeKB;
    private long processedCompressedRatio;
    private String backupItemId;
    private String backupItemName;
    private String backupItemType;
    private String path;
    /**
     * The savepoint as a BackupDto, or null when none is attached.
     */
    private BackupDto backupDto;
    private List<String> messageDetails;

    public enum IS_ACTIVE {
        Y,
        N
    }

    /**
     * Has the constants of BackupDto.TYPE plus RECOVERY_VMS.
     */
    public enum TYPE {
        BACKUP_FULL,
        BACKUP_INCR,
        RECOVERY_VMS
    }
}
