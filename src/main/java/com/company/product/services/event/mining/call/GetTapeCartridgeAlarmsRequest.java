/*
 * Names a tape cartridge and whether dismissed alarms are skipped; the primitive flag is false
 * unless set.
 */
package com.company.product.services.event.mining.call;

import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The alarms of a tape cartridge.
 */
@Data
@Accessors(chain = true)
public class GetTapeCartridgeAlarmsRequest {

    private TapeCartridge cartridge;
    private boolean skipDismissed;
}
