package com.company.product.services.backup.discovery;

// This enumeration represents a set of the results which may be returned for different types of operations on repository.
public enum REPOSITORY_RESULT {
    /**
     * OK is the only value that means success; callers such as the lock operation act only on it.
     */
    OK,
    /**
     * OTHER is used for failures that have no specific code, including failures with no error at
     * all.
     */
    OTHER,
    TRANSPORTER_UNAVAILABLE,
    PATH_NOT_EXIST,
    PATH_INSUFFICIENT_PERMISSION,
    SHARE_UNREACHABLE,
    SHARE_INCORRECT_CREDENTIALS,
    REPO_CORRUPTED,
    REPO_NOT_EXIST,
    REPO_IN_USE,
    REPO_IN_OTHER_TENANT,
    CALL_STOPPED,
    CALL_CANNOT_RESUME,
    MAINTENANCE_IN_PROGRESS,
    REPO_EXIST,
    INCORRECT_ENCRYPTION_PASSWORD,
    NO_FREE_SPACE,
    HPE_CONNECTION_UNAVAILABLE,
    HPE_CATALYST_STORE_NOT_EXIST,
    NAS_INSUFFICIENT_RESOURCES,  // not enough memory, CPU, etc
    REPO_SHIFTED,
    METADATA_BACKUP_EXISTS,
    WORM_NOT_SUPPORTED,
    RETENTION_LOCK_NOT_SUPPORTED
}
