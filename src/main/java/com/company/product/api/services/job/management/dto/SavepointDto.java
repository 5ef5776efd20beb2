/*
 * Describes one savepoint for listing: its identity, when it was added and checked, its type and
 * check state, how it is protected and until when, what it consumes, and its locks, immutability,
 * encryption and removal state. Most flags are primitive booleans that read false unless set,
 * while useJobRetention and the Joda dates can be null. The nested enums give protection and
 * encryption states that a single boolean could not hold.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A savepoint as it is listed: its kind, state, protection, locks, immutability and encryption.
 */
@Data
@Accessors(chain = true)
public class SavepointDto {

    private Long id;
    private String name;
    private String uuid;
    private String added;
    private Long addedRelative;
    private String checkedDate;
    private ApiConstants.CHECK_STATE checkState;
    private boolean accessible;
    private ApiConstants.SAVEPOINT_TYPE type;
    private PROTECTED_POLICY protectedPolicy;
    private DateTime expired;
    private String description;
    private Long consumed;
    private String scheduleName;
    private String originalId;
    private Boolean useJobRetention;
    private boolean hasRootDisk;
    private boolean encrypted;
    private boolean latest;
    private boolean lastCorruptedRemaining;
    private boolean lastUncorruptedRemaining;
    private boolean hasDependentSp;
    private boolean lockedShared;
    /**
     * Shared and exclusive locks are separate flags. lockReasons is a Collection, so it may hold
     * several reasons or be null.
     */
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private boolean belongIncrementalWithFullRepo;
    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType;
    private DateTime immutableExpired;
    private boolean immutableSavepoint;
    private boolean hasImmutableExpired;
    private String statistics;
    private ENCRYPTION_STATE encryptionState;
    private ENCRYPTION_PASSWORD_STATE passwordState;
    private boolean pendingRemoval;
    private boolean canProvidePassword;

    public enum PROTECTED_POLICY {
        USE_JOB_RETENTION,
        KEEP_FOREVER,
        PROTECT_UNTIL
    }

    /**
     * Has three states, so partial encryption can be told apart from none or full.
     */
    public enum ENCRYPTION_STATE {
        NOT_ENCRYPTED,
        PARTIALLY_ENCRYPTED,
        ENCRYPTED
    }

    public enum ENCRYPTION_PASSWORD_STATE {
        NOT_APPLICABLE,
        AVAILABLE,
        PARTIALLY_AVAILABLE,
        NOT_AVAILABLE
    }
}
