package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;

/**
 * A target that a job can write its backups to: a backup repository or tape.
 */
public interface StorageType extends Identifiable {
}
