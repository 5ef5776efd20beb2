/*
 * Common contract for backup storage locations, which expose only a UUID string.
 */
package com.company.product.api.plugin.features.datastorage.model;

/**
 * Where a plugin reads or writes backups: a backup repository or a tape location.
 */
public interface PluginBackupDataStorage {

    String getUuid();
}
