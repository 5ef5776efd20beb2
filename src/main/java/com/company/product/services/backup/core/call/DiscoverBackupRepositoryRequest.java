/*
 * Describes a discovery call on one BackupRepository, either a FULL or a REFRESH pass, with flags
 * to ignore detached state and the Azure page blob alarm. The four static factories all go through
 * build, which sets the type and async mode and always makes the request silent and
 * skip-on-lock-fail.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class DiscoverBackupRepositoryRequest extends AsyncSupportedRequest {

    public enum DISCOVERY_TYPE {

        //runs detachment->scan->attachment
        FULL,

        //runs refresh, even if the repo is detached.
        REFRESH
    }

    private BackupRepository br;
    /**
     * Defaults to FULL when the request is built directly; each factory overwrites it.
     */
    private DISCOVERY_TYPE discoveryType = DISCOVERY_TYPE.FULL;
    private DISCOVERY_TYPE discoveryFallbackType = DISCOVERY_TYPE.REFRESH;
    private boolean ignoreDetached = false;
    private boolean ignoreAzurePageBlobRepositoryAlarm = false;

    public static DiscoverBackupRepositoryRequest buildSilentAsyncRefresh(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.REFRESH, true);
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncRefresh(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.REFRESH, false);
    }

    public static DiscoverBackupRepositoryRequest buildSilentAsyncFull(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.FULL, true);
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncFull(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.FULL, false);
    }

    /**
     * Only br, discoveryType and the inherited async, skipOnLockFail and silent flags are set, so
     * discoveryFallbackType and both ignore flags keep their defaults; for example,
     * buildSilentSyncRefresh(br) gives REFRESH, async false, fallback REFRESH.
     */
    private static DiscoverBackupRepositoryRequest build(BackupRepository br, DISCOVERY_TYPE type, boolean async) {
        final DiscoverBackupRepositoryRequest request = new DiscoverBackupRepositoryRequest()
            .setBr(br)
            .setDiscoveryType(type);
        request
            .setAsync(async)
            .setSkipOnLockFail(true)
            .setSilent(true);
        return request;
    }
}
