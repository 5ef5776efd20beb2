/*
 * Wraps the backup object list of a repository, or an error, as the result of getBackupObjects.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class GetBackupObjectsResponse extends RepositoryResponse {

    private List<AbstractPluginBackupObject> backupObjects;
    /**
     * False by default, and only a setter can change it; neither constructor sets it.
     */
    private boolean hasImmutableSavePoint;

    public GetBackupObjectsResponse(List<AbstractPluginBackupObject> backupObjects) {
        this.backupObjects = backupObjects;
    }

    /**
     * Leaves backupObjects null rather than empty, so callers must check the error before
     * iterating.
     */
    public GetBackupObjectsResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }
}
