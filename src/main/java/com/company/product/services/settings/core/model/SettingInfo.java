/*
 * Immutable holder pairing a setting's name and value with the id of the user who owns it; all
 * three are set once in the constructor and only read afterwards.
 */
package com.company.product.services.settings.core.model;

/**
 * A stored setting value and the user that owns it.
 */
public class SettingInfo {

    private final String name;
    private final String value;
    private final Long userId;

    public SettingInfo(String name, String value, Long userId) {
        this.name = name;
        this.value = value;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Long getUserId() {
        return userId;
    }
}
