/*
 * Reads and writes settings by text key. The typed reads for Integer and Boolean take a default,
 * and the add and remove calls may throw IOException.
 */
package com.company.product.services.settings;

import com.company.product.services.core.annotations.N;

import java.io.IOException;

/**
 * The settings of the userdata/config.properties file, read before the database is up.
 */
public interface UserdataSettingsService {

    String getValue(String key);

    Long getLongValue(String key);

    Integer getIntegerValue(String key, @N Integer defaultValue);

    Boolean getBooleanValue(String key, @N Boolean defaultValue);

    void addSetting(String key, String value) throws IOException;

    /**
     * Takes any number of keys in one call.
     */
    void removeSettings(String... keys) throws IOException;
}
