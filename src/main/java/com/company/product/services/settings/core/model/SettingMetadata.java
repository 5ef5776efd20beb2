/*
 * Describes one setting as an immutable record that can only be built through three static
 * factories, because the constructor is private. Each factory fixes the password and remote flags:
 * plain remote, password and remote, or neither. So no instance can be a password setting without
 * remote access.
 */
package com.company.product.services.settings.core.model;

/**
 * A known setting: its name, its default value, whether it holds a password (stored encrypted)
 * and whether remote callers may read (R) or also write (RW) it.
 */
public class SettingMetadata {

    public enum ACCESS {
        R,
        RW
    }

    private final String name;
    private final Object defaultValue;
    private final boolean password;
    private final boolean remote;
    private final ACCESS access;

    private SettingMetadata(String name, Object defaultValue, boolean password, boolean remote, ACCESS access) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.password = password;
        this.remote = remote;
        this.access = access;
    }

    public static SettingMetadata createWithRemote(String name, Object defaultValue, ACCESS access) {
        return new SettingMetadata(name, defaultValue, false, true, access);
    }

    /**
     * Non-remote settings get a null access, so callers must check isRemote before relying on
     * getAccess.
     */
    public static SettingMetadata createNoRemote(String name, Object defaultValue) {
        return new SettingMetadata(name, defaultValue, false, false, null);
    }

    public static SettingMetadata createPasswordWithRemote(String name, Object defaultValue, ACCESS access) {
        return new SettingMetadata(name, defaultValue, true, true, access);
    }

    public String getName() {
        return name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isRemote() {
        return remote;
    }

    public ACCESS getAccess() {
        return access;
    }

    @Override
    public String toString() {
        // Leaves out the default value and the password flag, so a password setting's default
        // never appears in the output.
        return "SettingMetadata{name='" + name + "', remote=" + remote + ", access=" + access + '}';
    }
}
