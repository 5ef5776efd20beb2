/*
 * Reads who the current thread acts as from Spring Security's thread-bound SecurityContextHolder
 * and Spring's RequestContextHolder, so almost every method is static and needs no injected
 * instance. Most lookups go through getUserAuthentication, which yields the current authentication
 * only when it is a UserAuthenticationToken. Any other kind of authentication therefore counts as
 * no user, and the getters return null or false for it. Tenant checks compare the token's account
 * tenant with the tenant the thread works in, as MultitenancyInfoService reports it. Only the two
 * instance methods use the injected UserService, and getLoggedUserInfoCurrent reads the user
 * record through getUserById.
 */
package com.company.product.services.authentication.core;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Who the current thread acts as: its authentication, the signed-in user, that user's tenant and
 * permissions, and the HTTP session it came in.
 */
@Service
public class AuthenticationInfoService {

    /**
     * Authority name that canViewTenant asks of the user token.
     */
    private static final String PERMISSION_VIEW_TENANTS = "PERMISSION_VIEW_TENANTS";
    /**
     * Authority name that canAccessConfigurationPageForMasterTenant asks of the user token.
     */
    private static final String PERMISSION_ACCESS_CONFIGURATION = "PERMISSION_ACCESS_CONFIGURATION";

    /**
     * Injected, so only the instance methods can reach the user store; none of the static methods
     * touch it.
     */
    @Autowired
    private UserService userService;

    /**
     * SecurityContextHolder hands back a context for the thread even when no one is signed in, so
     * only its authentication can be null.
     */
    public static SecurityContext getContext() {
        return SecurityContextHolder.getContext();
    }

    /**
     * Null when nothing has authenticated on this thread.
     */
    public static Authentication getCurrentAuth() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Sets the authentication of the current security context, which is the session's when the
     * thread serves a request; null signs out.
     */
    public static void setCurrentAuth(@N Authentication auth) {
        SecurityContextHolder.getContext().setAuthentication(auth);
    }

    /**
     * The current authentication when it is a user token, else null.
     */
    public static UserAuthenticationToken getUserAuthentication() {
        Authentication auth = getCurrentAuth();
        // A null authentication fails the instanceof test too, so it and any non-user token both
        // come back as null.
        return auth instanceof UserAuthenticationToken ? (UserAuthenticationToken) auth : null;
    }

    public static boolean hasPermission(String permission) {
        UserAuthenticationToken token = getUserAuthentication();
        // Without a user token this is false, so a thread with no signed-in user has no permission
        // at all; the check itself is left to the token.
        return token != null && token.hasPermission(permission);
    }

    /**
     * The id of the HTTP session of the current request, or null outside a request.
     */
    public static String getUserSessionId() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // RequestContextHolder has no attributes on a thread that serves no request, which is why
        // the null guard is needed.
        return attributes == null ? null : attributes.getSessionId();
    }

    /**
     * The tenant of the signed-in account, or null without one.
     */
    public static String getCurrentTenantUuidOfUser() {
        UserAuthenticationToken token = getUserAuthentication();
        // Expects every user token to carry account info, as getCurrentUserId and canViewTenant
        // also do.
        return token == null ? null : token.getAccountInfo().getTenantIdentifier();
    }

    public static Long getCurrentUserId() {
        UserAuthenticationToken token = getUserAuthentication();
        // Null both without a token and for a token whose account has no user id;
        // getLoggedUserInfoCurrent also treats the second case as anonymous.
        return token == null ? null : token.getAccountInfo().getUserId();
    }

    public static boolean isAnonymousUser(@N Long userId) {
        // Null counts as anonymous, so isAnonymousUser(getCurrentUserId()) holds on any thread
        // without a signed-in user. equals compares the Long values, not the references.
        return userId == null || PlatformConstants.DEFAULT_ANONYMOUS_USER_ID.equals(userId);
    }

    public static boolean isCurrentUserMasterTenant() {
        String tid = getCurrentTenantUuidOfUser();
        // isMasterTenant is only asked when the user has a tenant id.
        return tid != null && MultitenancyInfoService.isMasterTenant(tid);
    }

    /**
     * Whether the signed-in account may see the tenant that the thread works in: its own tenant,
     * or any tenant for a master tenant user who may view the tenants. Without multitenancy there
     * is one tenant, which every signed-in account sees.
     */
    public static boolean canViewTenant() {
        UserAuthenticationToken token = getUserAuthentication();
        if (token == null) {
            return false;
        }
        // The token is checked first, so even without multitenancy a thread with no user token
        // sees nothing.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return true;
        }
        String userTid = token.getAccountInfo().getTenantIdentifier();
        // The thread's working tenant; a null or empty value means that no tenant is selected, and
        // then every signed-in account passes.
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        if (tid == null || tid.isEmpty() || tid.equals(userTid)) {
            return true;
        }
        // Example: a user of tenant A on a thread working in tenant B passes only if A is the
        // master tenant and the token holds PERMISSION_VIEW_TENANTS.
        return MultitenancyInfoService.isMasterTenant(userTid) && token.hasPermission(PERMISSION_VIEW_TENANTS);
    }

    /**
     * In the master tenant of a multitenant installation the configuration page needs the
     * configuration permission; elsewhere the page checks its own parts.
     */
    public static boolean canAccessConfigurationPageForMasterTenant() {
        // Unlike canViewTenant, no signed-in user is needed to pass the first two checks; only the
        // last step looks at the token.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return true;
        }
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // A null working tenant grants access; an empty one is left for isMasterTenant to judge.
        if (tid == null || !MultitenancyInfoService.isMasterTenant(tid)) {
            return true;
        }
        return hasPermission(PERMISSION_ACCESS_CONFIGURATION);
    }

    /**
     * The signed-in user of the current thread as the pages show it; the anonymous user (id -1)
     * when no user is signed in.
     */
    @RunAsMasterTenant
    public UserInfo getLoggedUserInfoCurrent() {
        UserAuthenticationToken token = getUserAuthentication();
        // Starts as the anonymous user, so each early return gives the anonymous id with whatever
        // has been filled in so far.
        UserInfo userInfo = new UserInfo().setId(PlatformConstants.DEFAULT_ANONYMOUS_USER_ID);
        if (token == null) {
            return userInfo;
        }

        // Permissions are copied before the user id check, so a token without a user id still
        // returns its permissions under the anonymous id.
        userInfo.setPermissions(token.getPermissions().toArray(new String[0]));
        Long userId = token.getAccountInfo().getUserId();
        if (userId == null) {
            return userInfo;
        }
        // The token's name stays in place when the user record cannot be read.
        userInfo.setId(userId).setName(token.getName());

        // A read failure becomes null inside getUserById, so the page gets the token's name and no
        // two-factor details instead of an error.
        User user = getUserById(userId);
        if (user != null) {
            userInfo.setName(user.getName())
                    .setTwoFaEnabled(user.isTwoFaEnabled())
                    .setQrCode(user.getTwoFaInfo() == null ? null : user.getTwoFaInfo().getQrCode());
        }
        return userInfo;
    }

    /**
     * The user, or null when there is none with the id or it cannot be read.
     */
    @RunAsMasterTenant
    public User getUserById(Long userId) {
        try {
            // Only UserServiceException is caught; other runtime exceptions from the user service
            // reach the caller.
            return userService.getById(userId);
        } catch (UserServiceException e) {
            return null;
        }
    }
}
