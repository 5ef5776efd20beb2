/*
 * A user authenticated by a PEM key. Three constructors funnel into one, which stores key, user
 * and optional pass phrase, all fixed after construction.
 */
package com.company.product.services.deploy.core.dto;

/**
 * A user with a private key (PEM text), and optionally the key's pass phrase, which is also the
 * user's sudo password.
 */
public class LinuxPkiCredentials extends EntranceCredentials {

    private final String keyMaterial;
    private final String password;

    public LinuxPkiCredentials(String keyMaterial, String username) {
        // No pass phrase is given, so getPassword returns null for these credentials.
        this(keyMaterial, username, null);
    }

    public LinuxPkiCredentials(String keyMaterial, String username, String password) {
        super(username);
        this.keyMaterial = keyMaterial;
        this.password = password;
    }

    public LinuxPkiCredentials(char[] keyMaterial, String username, String password) {
        // Turns the char array into a String and passes null through instead of failing on it.
        this(keyMaterial == null ? null : String.valueOf(keyMaterial), username, password);
    }

    public String getKeyMaterial() {
        return keyMaterial;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
