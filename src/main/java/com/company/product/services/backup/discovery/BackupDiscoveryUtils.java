/*
 * Static helpers that convert between the plugin API's types and this service's types.
 * handlePluginCallResult turns a plugin RepositoryResponse into a RepositoryCallResponse holding a
 * REPOSITORY_RESULT and the response's retry flag. toPluginType turns a BackupObject source type
 * into the plugin's matching source type and throws for any type it does not list.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;

public class BackupDiscoveryUtils {

    /**
     * A null response is an error, not a result. Success is checked before the error code, so a
     * successful response maps to OK even if it also carries an error. Each returned
     * RepositoryCallResponse copies response.isRetry().
     */
    public static RepositoryCallResponse handlePluginCallResult(RepositoryResponse response) throws BackupDiscoveryServiceException {
        if (response == null) {
            throw new BackupDiscoveryServiceException(Lang.get("common.plugin.no.result"));
        }

        if (response.isSuccess()) {
            return new RepositoryCallResponse(REPOSITORY_RESULT.OK, response.isRetry());
        }

        // A failed response with no error code maps to OTHER.
        if (response.getError() == null) {
            return new RepositoryCallResponse(REPOSITORY_RESULT.OTHER, response.isRetry());
        }

        // convert plugin's result to our result
        REPOSITORY_RESULT finalResult;
        // Each listed plugin error maps to the REPOSITORY_RESULT constant of the same name.
        // METADATA_BACKUP_EXISTS has no case here, so this method never returns it.
        switch (response.getError()) {
            case TRANSPORTER_UNAVAILABLE:
                finalResult = REPOSITORY_RESULT.TRANSPORTER_UNAVAILABLE;
                break;
            case PATH_NOT_EXIST:
                finalResult = REPOSITORY_RESULT.PATH_NOT_EXIST;
                break;
            case PATH_INSUFFICIENT_PERMISSION:
                finalResult = REPOSITORY_RESULT.PATH_INSUFFICIENT_PERMISSION;
                break;
            case SHARE_UNREACHABLE:
                finalResult = REPOSITORY_RESULT.SHARE_UNREACHABLE;
                break;
            case SHARE_INCORRECT_CREDENTIALS:
                finalResult = REPOSITORY_RESULT.SHARE_INCORRECT_CREDENTIALS;
                break;
            case REPO_CORRUPTED:
                finalResult = REPOSITORY_RESULT.REPO_CORRUPTED;
                break;
            case REPO_NOT_EXIST:
                finalResult = REPOSITORY_RESULT.REPO_NOT_EXIST;
                break;
            case REPO_IN_USE:
                finalResult = REPOSITORY_RESULT.REPO_IN_USE;
                break;
            case CALL_STOPPED:
                finalResult = REPOSITORY_RESULT.CALL_STOPPED;
                break;
            case CALL_CANNOT_RESUME:
                finalResult = REPOSITORY_RESULT.CALL_CANNOT_RESUME;
                break;
            case MAINTENANCE_IN_PROGRESS:
                finalResult = REPOSITORY_RESULT.MAINTENANCE_IN_PROGRESS;
                break;
            case REPO_EXIST:
                finalResult = REPOSITORY_RESULT.REPO_EXIST;
                break;
            case INCORRECT_ENCRYPTION_PASSWORD:
                finalResult = REPOSITORY_RESULT.INCORRECT_ENCRYPTION_PASSWORD;
                break;
            case NO_FREE_SPACE:
                finalResult = REPOSITORY_RESULT.NO_FREE_SPACE;
                break;
            case HPE_CONNECTION_UNAVAILABLE:
                finalResult = REPOSITORY_RESULT.HPE_CONNECTION_UNAVAILABLE;
                break;
            case HPE_CATALYST_STORE_NOT_EXIST:
                finalResult = REPOSITORY_RESULT.HPE_CATALYST_STORE_NOT_EXIST;
                break;
            case NAS_INSUFFICIENT_RESOURCES:
                finalResult = REPOSITORY_RESULT.NAS_INSUFFICIENT_RESOURCES;
                break;
            case WORM_NOT_SUPPORTED:
                finalResult = REPOSITORY_RESULT.WORM_NOT_SUPPORTED;
                break;
            case RETENTION_LOCK_NOT_SUPPORTED:
                finalResult = REPOSITORY_RESULT.RETENTION_LOCK_NOT_SUPPORTED;
                break;
            case REPO_SHIFTED:
                finalResult = REPOSITORY_RESULT.REPO_SHIFTED;
                break;
            case REPO_IN_OTHER_TENANT:
                finalResult = REPOSITORY_RESULT.REPO_IN_OTHER_TENANT;
                break;
            // Plugin errors not listed above fall back to OTHER instead of failing, so a new
            // plugin error code still yields a response.
            default:
                finalResult = REPOSITORY_RESULT.OTHER;
                break;
        }
        return new RepositoryCallResponse(finalResult, response.isRetry());
    }


    /**
     * Each listed source type maps to the plugin constant of the same name. A null type throws
     * NullPointerException when the switch runs, as the language requires for an enum switch.
     */
    public static AbstractPluginBackupObject.SOURCE_TYPE toPluginType(BackupObject.SOURCE_TYPE type) {
        switch (type) {
            case OUTLOOK: return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK;
            case OUTLOOK_OTHER: return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_OTHER;
            case OUTLOOK_USER: return AbstractPluginBackupObject.SOURCE_TYPE.OUTLOOK_USER;
            case O365_GROUP: return AbstractPluginBackupObject.SOURCE_TYPE.O365_GROUP;
            case O365_TEAMS: return AbstractPluginBackupObject.SOURCE_TYPE.O365_TEAMS;
            case ONE_DRIVE: return AbstractPluginBackupObject.SOURCE_TYPE.ONE_DRIVE;
            case SHARE_POINT: return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT;
            case SHARE_POINT_GROUP: return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_GROUP;
            case SHARE_POINT_PERSONAL: return AbstractPluginBackupObject.SOURCE_TYPE.SHARE_POINT_PERSONAL;
            case VCLOUD_VAPP: return AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP;
            case VCLOUD_VM: return AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM;
            case VM_BACKUP: return AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            case SELF_BACKUP: return AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP;
            case FILE_LEVEL: return AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL;
            // A source type with no case here makes the call fail with
            // FeatureNotSupportedException rather than returning a default.
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
    }


}
