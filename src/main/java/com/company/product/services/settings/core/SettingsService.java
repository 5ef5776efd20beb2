/*
 * Typed and bulk reads and writes of settings by key, with variants that take an explicit User.
 */
package com.company.product.services.settings.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.settings.core.model.SettingInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Named settings stored as text, each with a default in its metadata. The bean "SettingsService"
 * keeps the system settings, "UserSettingsService" those of the current user.
 */
public interface SettingsService {

    /**
     * The plain text reads declare SettingServiceException. The typed getters further down declare
     * none.
     */
    String getValue(String key) throws SettingServiceException;

    String getValue(User user, String key) throws SettingServiceException;

    /**
     * The list forms return the values alone. The map forms below keep each value with its key.
     */
    List<String> getValues(Collection<String> keys) throws SettingServiceException;

    List<String> getValues(String... keys) throws SettingServiceException;

    List<String> getValues(User user, String... keys) throws SettingServiceException;

    Map<String, String> getValuesAsMap(Collection<String> keys) throws SettingServiceException;

    Map<String, String> getValuesAsMap(String... keys) throws SettingServiceException;

    Map<String, String> getValuesAsMap(User user, String... keys) throws SettingServiceException;

    /**
     * The typed getters take the value to fall back on. The one-argument Integer and Long forms
     * take no default.
     */
    Boolean getBooleanValue(String key, boolean defaultValue);

    Boolean getDefaultBooleanValue(String key) throws SettingServiceException;

    Float getFloatValue(String key, Float defaultValue);

    Integer getIntegerValue(String key, Integer defaultValue);

    Integer getIntegerValue(String key);

    Long getLongValue(String key, Long defaultValue);

    Long getLongValue(String key);

    String getStringValue(String key, String defaultValue);

    <E extends Enum> E getEnumValue(String settingName, Enum defaultValue, Class<E> enumType);

    /**
     * The plain save, as opposed to setValueSilent below.
     */
    void setValue(String key, String value) throws SettingServiceException;

    /**
     * Saves without raising the change event.
     */
    void setValueSilent(String key, String value) throws SettingServiceException;

    boolean exists(String key) throws SettingServiceException;

    /**
     * Keys and values alternate: ("a", "1", "b", "2").
     */
    void setValues(String... keyValuePairs) throws SettingServiceException;

    /**
     * Takes the same alternating key and value pairs, for the given user.
     */
    void setValues(User user, String... keyValuePairs) throws SettingServiceException;

    /**
     * The stored settings of every owner whose value of the key is the given text.
     */
    List<SettingInfo> getSettings(String key, String value) throws SettingServiceException;
}
