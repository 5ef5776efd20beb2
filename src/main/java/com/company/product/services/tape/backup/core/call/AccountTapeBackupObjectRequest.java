/*
 * Carries a plugin backup object and the cartridge it sits on into the accounting step; Lombok's
 * chained setters let the factory build it in one expression.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Stores a backup object that was written to a tape cartridge, with its savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AccountTapeBackupObjectRequest extends AsyncSupportedRequest {

    private AbstractPluginBackupObject backup;

    private TapeCartridge tapeCartridge;

    /**
     * A synchronous request.
     */
    public static AccountTapeBackupObjectRequest createRequest(AbstractPluginBackupObject backup, TapeCartridge tapeCartridge) {
        // Only the two fields are set; the async options inherited from AsyncSupportedRequest keep
        // their defaults, which is what makes this the synchronous form.
        return new AccountTapeBackupObjectRequest().setBackup(backup).setTapeCartridge(tapeCartridge);
    }
}
