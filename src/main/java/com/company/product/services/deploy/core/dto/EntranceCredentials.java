/*
 * Base of the credential kinds: the user name is fixed at construction, and each subclass decides
 * what getPassword returns.
 */
package com.company.product.services.deploy.core.dto;

/**
 * The credentials that open a remote host for deployment: a user with a password, or a user
 * with a private key.
 */
public abstract class EntranceCredentials {

    private final String username;

    /**
     * Protected, so credentials are only created through a subclass. The name is stored as passed,
     * null included.
     */
    protected EntranceCredentials(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password of the user, or null when there is none; sudo uses it too.
     */
    public abstract String getPassword();
}
