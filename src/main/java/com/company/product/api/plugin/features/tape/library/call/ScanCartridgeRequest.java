/*
 * Asks a library drive to read the backups on its loaded cartridge, which must carry the given
 * UUID. The caller may attach a progress listener and a stop callback; isStop lets the scanning
 * code poll for cancellation.
 */
package com.company.product.api.plugin.features.tape.library.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads the backups on the cartridge in a drive of the library. The cartridge must be the one
 * with the given UUID.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class ScanCartridgeRequest {

    /**
     * The UUID the loaded cartridge must carry for the scan to go ahead.
     */
    private String cartridgeUuid;
    /**
     * The library drive that holds the cartridge.
     */
    private PluginTapeDriveIdentifier drive;
    private ProgressListener progressListener;
    private StopCheckCallback stopCheckCallback;

    public ScanCartridgeRequest(String cartridgeUuid, PluginTapeDriveIdentifier drive) {
        this.cartridgeUuid = cartridgeUuid;
        this.drive = drive;
    }

    /**
     * True once the caller asked the scan to stop.
     */
    public boolean isStop() {
        // Gives false when no callback was set, so a request without one never stops early;
        // otherwise it asks the callback anew on each call.
        return stopCheckCallback != null && stopCheckCallback.isStopped();
    }
}
