/*
 * A cartridge container that is also a drive, identified by a uuid and a device path.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.tape.core.model.TapeCartridgeContainer;

/**
 * A tape drive that reads and writes cartridges: a standalone drive or a drive of a library.
 */
public interface Drive extends TapeCartridgeContainer {

    String getUuid();

    String getPath();
}
