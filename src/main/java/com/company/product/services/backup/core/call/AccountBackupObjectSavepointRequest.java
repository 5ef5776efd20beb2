/*
 * Mutable request that carries a BackupObject, a plugin savepoint and a target BackupRepository
 * into a call that inherits its async support from AsyncSupportedRequest. No constructor sets any
 * field, so each stays null until its setter runs, and every setter returns this so a new instance
 * can be filled in one chained expression.
 */
package com.company.product.services.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

public class AccountBackupObjectSavepointRequest extends AsyncSupportedRequest {


    private BackupObject bo;

    private AbstractPluginSavepoint sp;

    /**
     * Stored as passed, with no null check, so a caller that skips this setter leaves it null.
     */
    private BackupRepository actualTargetStorage;


    public BackupObject getBo() {
        return bo;
    }

    public AccountBackupObjectSavepointRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }

    public AbstractPluginSavepoint getSp() {
        return sp;
    }

    public AccountBackupObjectSavepointRequest setSp(AbstractPluginSavepoint sp) {
        this.sp = sp;
        return this;
    }

    public BackupRepository getActualTargetStorage() {
        return actualTargetStorage;
    }

    public AccountBackupObjectSavepointRequest setActualTargetStorage(BackupRepository actualTargetStorage) {
        this.actualTargetStorage = actualTargetStorage;
        return this;
    }
}
