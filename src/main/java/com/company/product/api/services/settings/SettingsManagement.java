package com.company.product.api.services.settings;

/**
 * Remoting API of the SettingsManagement action: the MSP reads a setting of a remote tenant
 * through it.
 */
public interface SettingsManagement {

    /**
     * The stored value of the setting, or the given default when it is not set.
     */
    String getValue(String key, String defaultValue);
}
