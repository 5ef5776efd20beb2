/*
 * Bundles an open JNDI LdapContext with its domain, user and server URL, so try-with-resources can
 * close the context.
 */
package com.company.product.services.authentication.core.ldap.dto;

import javax.naming.ldap.LdapContext;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public class LdapConnection implements AutoCloseable {
    private final String domainName;
    private final String username;
    private final String serverUrl;
    private final LdapContext context;

    @Override
    public void close() {
        if (context != null) {
            // Any error on close is swallowed, so close never throws.
            try {
                context.close();
            } catch (Throwable e) {
                // DO NOTHING
            }
        }
    }
}
