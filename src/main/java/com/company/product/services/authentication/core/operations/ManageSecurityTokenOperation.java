/*
 * Builds the authentication tokens the rest of the code installs: a cached system token per
 * tenant, a user token whose permissions depend on the second-factor state and the role, and a
 * token for running work as an account. Both user-token paths end in collectSecurityTokensFrom.
 * applyPermissionsToCurrentlyLoggedUser rebuilds the thread's current token from a given role in
 * place.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.role.core.model.Role;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Makes the security tokens: the system token of a tenant, the token of a signed-in user from the
 * permissions of its role, and the token of an account that work runs as.
 */
@Component
public class ManageSecurityTokenOperation {

    private static final String SYSTEM_LOGIN = "system";

    /**
     * One system token per tenant id, built on first request; nothing in this class removes an
     * entry.
     */
    private static final Map<String, UserAuthenticationToken> SYSTEM_TOKENS = new ConcurrentHashMap<>();

    /**
     * The system user of the tenant, with every permission of the system.
     */
    public static UserAuthenticationToken getSystemAuthenticationToken(String tid) {
        // computeIfAbsent builds the token at most once per tenant even when threads ask at the
        // same time, so every caller gets the same instance.
        return SYSTEM_TOKENS.computeIfAbsent(tid, t -> new UserAuthenticationToken(BasicAccountInfo.createSystem(t), SYSTEM_LOGIN, null,
                AuthenticationConstants.systemListPermissions, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED));
    }

    /**
     * The token of a user of the given tenant. Before the second factor is given the token only
     * allows finishing the sign-in; otherwise it grants the permissions every user has, the
     * permissions of the role and the finer permissions that each role permission stands for
     * (those of the master tenant's configuration areas only to master tenant users).
     */
    public static UserAuthenticationToken collectSecurityTokensFrom(User user, String tenantUuid, @N DateTime tokenCreated, @N Role role,
                                                                    UserAuthenticationToken.TWO_FA_LOGIN_STATUS twoFaLoginStatus) {
        // A LinkedHashSet drops duplicates, for example when several role permissions map to the
        // same finer permission, and keeps the order in which permissions were added.
        Set<String> permissions = new LinkedHashSet<>();
        // A PENDING token ignores the role entirely, so a half signed-in user holds only the
        // defaults for before the second factor.
        if (twoFaLoginStatus == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING) {
            permissions.addAll(AuthenticationConstants.defaultPermissionsForAllUsersBeforeCompletedTwoFa);
        } else {
            permissions.addAll(AuthenticationConstants.defaultPermissionsForAllUsers);
            if (role != null && role.getPermissions() != null) {
                // Looked up once for the tenant rather than once per permission.
                boolean masterTenantUser = MultitenancyInfoService.isMasterTenant(tenantUuid);
                for (String permission : role.getPermissions()) {
                    permissions.add(permission);
                    // For example, a role permission P whose mapping entry is [P1, P2] puts P, P1
                    // and P2 in the set; master tenant users also get P's entries from the master
                    // tenant mapping.
                    addMapped(permissions, AuthenticationConstants.permissionsMapping, permission);
                    if (masterTenantUser) {
                        addMapped(permissions, AuthenticationConstants.permissionsMTMapping, permission);
                    }
                }
            }
        }
        // The token records the tenant and user id; tokenCreated is passed on as given and may be
        // null.
        return new UserAuthenticationToken(new BasicAccountInfo(tenantUuid, user.getId()), user.getLogin(), tokenCreated, permissions,
                twoFaLoginStatus);
    }

    private static void addMapped(Set<String> permissions, Map<String, List<String>> mapping, String permission) {
        // A permission without a mapping entry adds nothing.
        List<String> mapped = mapping.get(permission);
        if (mapped != null) {
            permissions.addAll(mapped);
        }
    }

    /**
     * The authentication to run as the account: the current one when it already is that account's
     * user, the tenant's system token for the system user or no user, and otherwise a token of the
     * account with the system's permissions, for work that the user started earlier and that was
     * checked then.
     */
    public static Authentication getAccountAuthenticationToken(AccountInfo account, @N Authentication current) {
        // The current authentication is reused only when it carries account info with the same
        // user id as the account, and only when the account has a user.
        if (current instanceof AccountInfoSupport) {
            AccountInfo currentAccount = ((AccountInfoSupport) current).getAccountInfo();
            if (currentAccount != null && account.hasUser() && Objects.equals(currentAccount.getUserId(), account.getUserId())) {
                return current;
            }
        }
        if (!account.hasUser()) {
            // An account without a user runs as the tenant's cached system token.
            return getSystemAuthenticationToken(account.getTenantIdentifier());
        }
        // Otherwise a fresh token is built for the account's user, with no login name and no
        // creation time. It gets the system permission list rather than the user's role
        // permissions.
        return new UserAuthenticationToken(new BasicAccountInfo(account.getTenantIdentifier(), account.getUserId()), null, null,
                AuthenticationConstants.systemListPermissions, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
    }

    /**
     * When the signed-in user of this thread is the given user, replaces its token by one with the
     * permissions of the given role, keeping the tenant, the time and the second-factor state.
     */
    public void applyPermissionsToCurrentlyLoggedUser(User user, @N Role role) {
        UserAuthenticationToken current = AuthenticationInfoService.getUserAuthentication();
        // Returns quietly when there is no user token or no user, or when the token belongs to
        // someone else.
        if (current == null || user == null || !Objects.equals(current.getAccountInfo().getUserId(), user.getId())) {
            return;
        }
        // Keeps the current second-factor state, so a token that is still PENDING stays limited to
        // the defaults whatever the role.
        UserAuthenticationToken token = collectSecurityTokensFrom(user, current.getAccountInfo().getTenantIdentifier(),
                current.getTokenCreated(), role, current.getTwoFaLoginStatus());
        AuthenticationInfoService.setCurrentAuth(token);
    }
}
