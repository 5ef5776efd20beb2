/*
 * Wraps one backup object, or an error, as the result of getBackupObject. There are no setters, so
 * the result is fixed at construction.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class GetBackupObjectResponse extends RepositoryResponse {

    /**
     * Null when the error constructor was used; check the inherited error before reading it.
     */
    private AbstractPluginBackupObject backupObject;

    public GetBackupObjectResponse(AbstractPluginBackupObject backupObject) {
        this.backupObject = backupObject;
    }

    /**
     * Leaves backupObject null and hands the error to the base response.
     */
    public GetBackupObjectResponse(RepositoryConstants.REPOSITORY_CALL_ERROR error) {
        super(error);
    }
}
