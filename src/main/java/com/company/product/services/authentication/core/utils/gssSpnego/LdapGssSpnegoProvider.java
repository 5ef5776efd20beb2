/*
 * Registers a security provider whose only service is a SASL client factory for the mechanism
 * named GSS-SPNEGO. When the LDAP layer asks for that mechanism, the factory reads the name and
 * password from its callback handler and splits a domain out of the name. It then returns a
 * GssSpnegoClient built from user, password and domain.
 */
package com.company.product.services.authentication.core.utils.gssSpnego;

import java.io.IOException;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * A security provider that gives the SASL mechanism GSS-SPNEGO, which the directory binds over
 * plain LDAP ask for, as the NTLM exchange of {@link GssSpnegoClient}. Registered at start.
 */
public class LdapGssSpnegoProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String MECHANISM = "GSS-SPNEGO";

    public LdapGssSpnegoProvider() {
        super("LdapGssSpnego", "1.0", "SASL GSS-SPNEGO client over NTLM");
        // The service key maps to the factory's class name, which the SASL framework instantiates,
        // so the nested class must stay public with a no-argument constructor.
        put("SaslClientFactory." + MECHANISM, ClientFactory.class.getName());
    }

    /**
     * Creates the client from the user name and password that the LDAP layer's callbacks give. A
     * name in the form DOMAIN\\user or user@domain gives the domain too.
     */
    public static class ClientFactory implements SaslClientFactory {

        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol, String serverName,
                                           Map<String, ?> props, CallbackHandler cbh) throws SaslException {
            boolean requested = false;
            for (String mechanism : mechanisms) {
                if (MECHANISM.equals(mechanism)) {
                    requested = true;
                    break;
                }
            }
            // Returning null tells the SASL framework that this factory cannot serve the requested
            // mechanisms.
            if (!requested) {
                return null;
            }

            NameCallback nameCallback = new NameCallback("user");
            PasswordCallback passwordCallback = new PasswordCallback("password", false);
            try {
                // Both callbacks go in one call; a handler that cannot fill them ends the bind
                // with a SaslException.
                cbh.handle(new Callback[]{nameCallback, passwordCallback});
            } catch (IOException | UnsupportedCallbackException e) {
                throw new SaslException("Cannot read the credentials", e);
            }

            String name = nameCallback.getName();
            char[] passwordChars = passwordCallback.getPassword();
            String password = passwordChars == null ? null : new String(passwordChars);
            // The password's char array is cleared once it has been copied into a String.
            passwordCallback.clearPassword();

            String domain = null;
            String username = name;
            if (name != null) {
                int backslash = name.indexOf('\\');
                int at = name.lastIndexOf('@');
                if (backslash > 0) {
                    domain = name.substring(0, backslash);
                    username = name.substring(backslash + 1);
                } else if (at > 0) {
                    username = name.substring(0, at);
                    domain = name.substring(at + 1);
                }
            }
            return new GssSpnegoClient(username, password, domain);
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[]{MECHANISM};
        }
    }
}
