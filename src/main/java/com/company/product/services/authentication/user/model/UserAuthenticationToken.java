/*
 * Carries a signed-in account through Spring Security. The constructor turns the permission
 * strings into granted authorities, marks the token authenticated at once, and keeps a read-only,
 * order-keeping copy of the permissions for the permission checks. The principal is the login.
 * Equality adds the account and second-factor status to the base class's checks, while the hash
 * adds only the account; equal tokens have equal accounts, so the two stay consistent.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The authentication of a session or of work run as an account: the account (tenant and user),
 * the login, when the token was made and the permissions it grants, each permission also being one
 * of its authorities. It keeps no password.
 */
public class UserAuthenticationToken extends AbstractAuthenticationToken implements AccountInfoSupport {

    private static final long serialVersionUID = 1L;

    /**
     * Where the sign-in stands with the second factor: not needed, asked for but not given yet, or
     * given.
     */
    public enum TWO_FA_LOGIN_STATUS {
        NOT_REQUIRED,
        PENDING,
        LOGGED_IN
    }

    private final BasicAccountInfo accountInfo;
    private final String login;
    private final DateTime tokenCreated;
    private final TWO_FA_LOGIN_STATUS twoFaLoginStatus;
    private final Set<String> permissions;

    public UserAuthenticationToken(BasicAccountInfo accountInfo, @N String login, @N DateTime tokenCreated,
                                   Collection<String> permissions, TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
        super(toAuthorities(permissions));
        this.accountInfo = accountInfo;
        this.login = login;
        this.tokenCreated = tokenCreated;
        this.twoFaLoginStatus = twoFaLoginStatus;
        // The copy keeps later changes to the caller's collection out of the token and collapses
        // duplicates, so ["a","b","a"] becomes {a, b} in first-seen order.
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        // Every token this constructor builds reports itself authenticated; the class does no
        // check of the login itself.
        setAuthenticated(true);
    }

    /**
     * Reuses the shared authority from defaultAuthoritiesMap when the permission is a key there,
     * and creates a new SimpleGrantedAuthority otherwise. Iterating a LinkedHashSet drops repeats,
     * so the list can be shorter than the capacity reserved for it.
     */
    private static List<GrantedAuthority> toAuthorities(Collection<String> permissions) {
        List<GrantedAuthority> authorities = new ArrayList<>(permissions.size());
        for (String permission : new LinkedHashSet<>(permissions)) {
            SimpleGrantedAuthority shared = AuthenticationConstants.defaultAuthoritiesMap.get(permission);
            authorities.add(shared != null ? shared : new SimpleGrantedAuthority(permission));
        }
        return authorities;
    }

    @Override
    public BasicAccountInfo getAccountInfo() {
        return accountInfo;
    }

    public Long getUserId() {
        // accountInfo must not be null here, nor in equals and hashCode, which also dereference
        // it.
        return accountInfo.getUserId();
    }

    /**
     * No password is kept in the token.
     */
    @Override
    public Object getCredentials() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        return login;
    }

    public DateTime getTokenCreated() {
        return tokenCreated;
    }

    public TWO_FA_LOGIN_STATUS getTwoFaLoginStatus() {
        return twoFaLoginStatus;
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public boolean hasAnyPermission(String... permissionsToCheck) {
        // Returns true at the first permission held; called with no arguments, the loop never runs
        // and the answer is false.
        for (String permission : permissionsToCheck) {
            if (permissions.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getPermissions() {
        // The set is unmodifiable, so callers get a view that throws on change rather than a copy.
        return permissions;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals applies the base class's own checks first. tokenCreated is never compared,
        // so tokens made at different times for the same account can be equal.
        if (!(o instanceof UserAuthenticationToken) || !super.equals(o)) {
            return false;
        }
        UserAuthenticationToken that = (UserAuthenticationToken) o;
        return accountInfo.equals(that.accountInfo) && twoFaLoginStatus == that.twoFaLoginStatus;
    }

    @Override
    public int hashCode() {
        // twoFaLoginStatus is left out of the hash, which is allowed: tokens that differ only in
        // it are unequal but merely hash alike.
        return 31 * super.hashCode() + accountInfo.hashCode();
    }
}
