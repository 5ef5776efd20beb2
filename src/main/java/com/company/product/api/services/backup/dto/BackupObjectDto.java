/*
 * Lombok data class with chained setters; it joins the object's source kind, its progress and
 * status, its lock flags and reasons, its encryption states and the vids of its repository and
 * transporter.
 */
package com.company.product.api.services.backup.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup object: its source, state, savepoint counts, locks, encryption and where it is
 * stored.
 */
@Data
@Accessors(chain = true)
public class BackupObjectDto {

    private Long id;
    private String uuid;
    private String name;
    private boolean hasRootDisk;
    /**
     * Joda-Time DateTime values, as is lastSavePointCreatedDate.
     */
    private DateTime updated;
    private ApiConstants.HvType hvType;
    private SOURCE_TYPE sourceType;
    /**
     * Boxed Integer counts, so null is possible and differs from 0.
     */
    private Integer corrupted;
    private Integer notFound;
    private Long consumed;
    private STATUS status;
    private Integer progress;
    /**
     * Two independent lock flags with their reasons in lockReasons; the class does not check that
     * they agree.
     */
    private boolean lockedShared;
    private boolean lockedExclusive;
    private Collection<ApiConstants.LOCK_REASON> lockReasons;
    private Boolean isAccessible;
    private DateTime lastSavePointCreatedDate;
    private Boolean isChild;
    private String jobName;
    private String jobUuid;
    private Boolean isExistJob;
    /**
     * Two separate lists of repository ids, one for immutable savepoints and one for immutable
     * savepoints that are corrupted.
     */
    private List<Long> immutableSavepointRepositoryIdList;
    private List<Long> immutableCorruptedSavepointRepositoryIdList;
    private Boolean isVmTemplate;
    /**
     * encryptionState says whether the savepoints are encrypted, and passwordState whether their
     * passwords are known; NOT_APPLICABLE covers the case where password availability does not
     * apply.
     */
    private ENCRYPTION_STATE encryptionState;
    private ENCRYPTION_PASSWORD_STATE passwordState;
    /**
     * A primitive boolean, so it reads false until set.
     */
    private boolean canProvidePassword;
    private String repositoryVid;
    private String transporterVid;

    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        ONE_DRIVE,
        SHARE_POINT,
        VCLOUD_VAPP,
        VCLOUD_VM,
        O365_GROUP,
        SHARE_POINT_GROUP,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        SHARE_POINT_PERSONAL,
        O365_TEAMS,
        FILE_LEVEL
    }

    /**
     * Each status has no STOPPING_ counterpart except VERIFY_BACKUP.
     */
    public enum STATUS {
        NONE,
        VERIFY_BACKUP,
        STOPPING_VERIFY_BACKUP,
        REPAIRING,
        MIGRATING
    }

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
