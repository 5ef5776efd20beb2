/*
 * Asks a standalone drive to read the backups on its loaded cartridge, which must carry the given
 * UUID, with optional progress reporting and a callback the caller can use to cancel.
 */
package com.company.product.api.plugin.features.tape.drive.call;

import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reads the backups on the cartridge in the drive. The cartridge must be the one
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
    private ProgressListener progressListener;
    private StopCheckCallback stopCheckCallback;

    public ScanCartridgeRequest(String cartridgeUuid) {
        this.cartridgeUuid = cartridgeUuid;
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
