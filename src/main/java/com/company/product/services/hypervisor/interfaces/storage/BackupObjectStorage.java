/*
 * Gives a backup object storage's UUID as a String, alongside what Identifiable provides.
 */
package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;

/**
 * A storage that holds backup objects: a backup repository or a tape cartridge.
 */
public interface BackupObjectStorage extends Identifiable {

    String getUuid();
}
