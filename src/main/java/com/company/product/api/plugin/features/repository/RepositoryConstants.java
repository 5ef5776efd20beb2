/*
 * Groups the enums shared by the plugin repository calls and responses.
 */
package com.company.product.api.plugin.features.repository;

/**
 * Constants of the plugin repository feature. The enums keep the names of their product
 * counterparts, which they are converted to by name.
 */
public class RepositoryConstants {

    /**
     * The storage backends a repository can live on.
     */
    public enum TYPE {
        LOCAL,
        SHARE,
        NFS_SHARE,
        AMAZON_S3,
        WASABI,
        AZURE_BLOB,
        BACKBLAZE,
        S3_COMPATIBLE,
        DEDUPLICATION_APPLIANCE,
        FEDERATED
    }

    /**
     * The vendors a deduplication appliance repository can be.
     */
    public enum DEVICE_TYPE {DELL_EMC, HPE, NEC_HYDRASTOR}

    /**
     * How savepoints are laid out; this is reported back in RepositoryQueryResponse.
     */
    public enum DATA_STORAGE_TYPE {FOREVER_INCREMENTAL, INCREMENTAL_WITH_FULL_BACKUPS, SAAS_REPOSITORY}

    /**
     * The compression level reported in RepositoryQueryResponse.
     */
    public enum COMPRESSION {DISABLED, FAST, MEDIUM, BEST}

    /**
     * UNKNOWN covers a savepoint whose kind cannot be told.
     */
    public enum SAVEPOINT_TYPE {INCREMENTAL, FULL, UNKNOWN}

    /**
     * The check state a savepoint is destroyed in.
     */
    public enum SAVEPOINT_STATE {NEUTRAL, VERIFIED, CORRUPTED}

    /**
     * PARTIALLY_ENCRYPTED covers a mix of encrypted and plain content.
     */
    public enum ENCRYPTION_STATE {NOT_ENCRYPTED, PARTIALLY_ENCRYPTED, ENCRYPTED}

    /**
     * NOT_APPLICABLE is distinct from NOT_AVAILABLE, for content that needs no password.
     */
    public enum ENCRYPTION_PASSWORD_STATE {NOT_APPLICABLE, AVAILABLE, PARTIALLY_AVAILABLE, NOT_AVAILABLE}

    /**
     * Why a repository call failed.
     */
    public enum REPOSITORY_CALL_ERROR {
        /**
         * Carried by the error constructors of the repository responses. Renaming a constant
         * breaks the name-based mapping to its product counterpart.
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
        REPO_EXIST,
        REPO_SHIFTED,
        REPO_IN_OTHER_TENANT,
        CALL_STOPPED,
        CALL_CANNOT_RESUME,
        MAINTENANCE_IN_PROGRESS,
        INCORRECT_ENCRYPTION_PASSWORD,
        NO_FREE_SPACE,
        HPE_CONNECTION_UNAVAILABLE,
        HPE_CATALYST_STORE_NOT_EXIST,
        NAS_INSUFFICIENT_RESOURCES,
        WORM_NOT_SUPPORTED,
        RETENTION_LOCK_NOT_SUPPORTED
    }
}
