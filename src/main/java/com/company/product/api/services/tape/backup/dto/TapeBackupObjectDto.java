/*
 * Summarises one backup object held on tape for list and detail views: its identity and source,
 * counts, first and last savepoint times, status flags, job link, block sizes and encryption
 * state.
 */
package com.company.product.api.services.tape.backup.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupObjectDto;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup object on tape: its savepoints, cartridges and their state.
 */
@Data
@Accessors(chain = true)
public class TapeBackupObjectDto {

    private String vid;

    private String uuid;

    private String name;

    private ApiConstants.HvType hvType;

    private ApiConstants.BACKUP_OBJECT_SOURCE_TYPE sourceType;

    private List<String> locationNames;

    private long savepointCount;

    private long tapeCartridgeCount;

    private DateTime firstSavepoint;

    private DateTime lastSavepoint;

    private boolean offline;

    private boolean markedAsFree;

    private boolean incompleteBackups;

    private Collection<ApiConstants.LOCK_REASON> lockReasons;

    private String jobName;

    private String jobUuid;

    /**
     * Lombok keeps the prefix for wrapper Booleans, giving getIsExistJob and getIsChild, while the
     * primitive flags get is-getters such as isOffline.
     */
    private Boolean isExistJob;

    private String childBackupObjectUuids;

    private Boolean isChild;

    private boolean vmTemplate;

    /**
     * Both block sizes are wrappers, so each reads null rather than 0 when not set.
     */
    private Integer deviceBlockSize;

    private Integer cartridgeInitializedBlockSize;

    private long totalSize;

    private String corruptedOrInaccessibleSavepointReason;

    private boolean accessible;

    private boolean containOnlyUnknownSavepoint;

    /**
     * These encryption enums come from BackupObjectDto, not from SavepointDto as in
     * TapeSavepointDto.
     */
    private BackupObjectDto.ENCRYPTION_STATE encryptionState;

    private BackupObjectDto.ENCRYPTION_PASSWORD_STATE passwordState;

    private boolean canProvidePassword;
}
