/*
 * Bridges Spring Security's provider chain to AuthenticationService.login by turning the username
 * and password token into a LoginRequest. On success it builds no token of its own; it returns
 * whatever user token the current thread's security context holds after login. It therefore relies
 * on login having stored its authentication on this thread. A thrown service error becomes
 * Spring's own authentication service exception.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ObjectUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;

/**
 * Signs in the user of the login form through the program's own login, and hands back the user
 * token that the login sets; a refused login fails with the login's reason.
 */
@Component
public class UserAuthenticationProvider implements AuthenticationProvider {

    @Autowired
    private AuthenticationService authenticationService;

    @Override
    public Authentication authenticate(Authentication authentication) {
        // Callers are told apart by their address, as the login page and the router do.
        String address = authentication.getDetails() instanceof WebAuthenticationDetails
                ? ((WebAuthenticationDetails) authentication.getDetails()).getRemoteAddress() : null;
        // Without web details the caller identifier and source host are null. The source host
        // prefers the name that NetUtils gives for the address and falls back to the raw address;
        // a null credential becomes a null password.
        LoginRequest request = new LoginRequest()
                .setCallerIdentifier(address)
                .setUsername(authentication.getName())
                .setPassword(authentication.getCredentials() == null ? null : authentication.getCredentials().toString())
                .setSourceHost(ObjectUtils.firstNonNull(NetUtils.getHostname(address), address));

        LoginResponse response;
        try {
            response = authenticationService.login(request);
        } catch (AuthenticationServiceException e) {
            // Spring's class of the same simple name is written out in full to keep it apart from
            // this package's exception, and the original stays as the cause.
            throw new org.springframework.security.authentication.AuthenticationServiceException(e.getMessage(), e);
        }
        if (!response.isSuccess()) {
            throw new BadCredentialsException(response.getReason());
        }
        // Null if login succeeded without setting a user token; Spring's ProviderManager reads a
        // null result as this provider declining.
        return AuthenticationInfoService.getUserAuthentication();
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only username and password tokens, subclasses included, reach authenticate.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
