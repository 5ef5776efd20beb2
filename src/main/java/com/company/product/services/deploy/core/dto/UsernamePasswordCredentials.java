/*
 * Both values are fixed at construction. getPassword returns exactly the password passed in, null
 * included.
 */
package com.company.product.services.deploy.core.dto;

/**
 * A user name with its password.
 */
public class UsernamePasswordCredentials extends EntranceCredentials {

    private final String password;

    public UsernamePasswordCredentials(String username, String password) {
        super(username);
        this.password = password;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
