/*
 * Adds one plugin savepoint to a BackupObject that is already stored, together with the cartridge
 * holding it; unlike the object request, it takes the stored BackupObject rather than a plugin
 * backup object.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stores a savepoint of a stored backup object that was written to a tape cartridge.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountTapeBackupObjectSavepointRequest extends AsyncSupportedRequest {

    private TapeCartridge tapeCartridge;

    private BackupObject bo;

    private AbstractPluginSavepoint sp;

    /**
     * A synchronous request.
     */
    public static AccountTapeBackupObjectSavepointRequest createRequest(TapeCartridge tapeCartridge, BackupObject bo, AbstractPluginSavepoint sp) {
        // Sets the three fields in one chain and leaves the inherited async options at their
        // defaults; no argument is checked for null here.
        return new AccountTapeBackupObjectSavepointRequest().setTapeCartridge(tapeCartridge).setBo(bo).setSp(sp);
    }
}
