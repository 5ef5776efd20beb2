/*
 * Request for discovering all backup repositories, with two factory methods that preset async mode
 * and skipping on lock failure.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class DiscoverAllBackupRepositoryRequest extends AsyncSupportedRequest {


    /**
     * The cast is needed because the chained setters return the superclass type, and it holds
     * because the instance is created here.
     */
    public static DiscoverAllBackupRepositoryRequest buildAsyncIgnoreLocks() {
        return (DiscoverAllBackupRepositoryRequest) new DiscoverAllBackupRepositoryRequest()
                .setAsync(true)
                .setSkipOnLockFail(true);
    }

    /**
     * Same as the async builder except setAsync(false).
     */
    public static DiscoverAllBackupRepositoryRequest buildSyncIgnoreLocks() {
        return (DiscoverAllBackupRepositoryRequest) new DiscoverAllBackupRepositoryRequest()
                .setAsync(false)
                .setSkipOnLockFail(true);
    }


    /**
     * Defaults to FULL, with REFRESH as the fallback type.
     */
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType = DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL;

    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType = DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH;

    /**
     * False unless set.
     */
    private boolean skipOnTransporterBusyWithJob = false;


}
