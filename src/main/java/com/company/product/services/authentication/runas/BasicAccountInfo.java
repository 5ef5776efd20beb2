/*
 * An immutable tenant and user pair that implements AccountInfo. It is built directly or by static
 * factories that read the thread's tenant from MultitenancyInfoService and the account from the
 * current Spring Security authentication. The factories differ in what they fall back to: create
 * gives the system user, createEvenIfEmpty and createCurrent give no user, and the createSystem
 * forms ignore the authentication. Equality and hashing use both fields, so two instances for the
 * same tenant and user act as the same key.
 */
package com.company.product.services.authentication.runas;

import com.company.product.PlatformConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A tenant and a user id, taken from the current thread's context or named by the caller.
 */
public class BasicAccountInfo implements AccountInfo {

    private static final long serialVersionUID = 1L;

    private final String tenantIdentifier;
    private final Long userId;

    /**
     * Both parts may be null. hasUser, isSystem and belongsToTenant treat a null part as not
     * matching.
     */
    public BasicAccountInfo(@N String tenantIdentifier, @N Long userId) {
        this.tenantIdentifier = tenantIdentifier;
        this.userId = userId;
    }

    /**
     * The current tenant and the current user; without a signed-in account the system user of the
     * current tenant. Throws when no tenant is set.
     */
    public static BasicAccountInfo create() {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        // For example, an AccountInfoSupport authentication with user 42 gives 42, while a plain
        // authentication, or none, gives the system id.
        return new BasicAccountInfo(tid, currentUserIdOr(PlatformConstants.DEFAULT_SYSTEM_USER_ID));
    }

    /**
     * The given user of the current tenant; a null user gives the system user.
     */
    public static BasicAccountInfo create(@N Long userId) {
        return new BasicAccountInfo(MultitenancyInfoService.getTenantIdentifier(),
                userId != null ? userId : PlatformConstants.DEFAULT_SYSTEM_USER_ID);
    }

    /**
     * The account of the current authentication as it is, or, without one, the current tenant with
     * no user.
     */
    public static BasicAccountInfo createCurrent() {
        AccountInfo current = currentAccount();
        if (current != null) {
            // The found account's values are copied as they are, even a null tenant, so the
            // thread's tenant is read only when no account is found.
            return new BasicAccountInfo(current.getTenantIdentifier(), current.getUserId());
        }
        return new BasicAccountInfo(MultitenancyInfoService.getTenantIdentifierEvenIfEmpty(), null);
    }

    /**
     * Like {@link #create()}, but a thread with no tenant set gives an account with no tenant.
     */
    public static BasicAccountInfo createEvenIfEmpty() {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // Without an account, or with an account whose user id is null, the user id is null here,
        // not the system id as in create.
        return new BasicAccountInfo(tid, currentUserIdOr(null));
    }

    /**
     * The system user of the current tenant.
     */
    public static BasicAccountInfo createSystem() {
        return createSystem(MultitenancyInfoService.getTenantIdentifier());
    }

    public static BasicAccountInfo createSystem(String tid) {
        return new BasicAccountInfo(tid, PlatformConstants.DEFAULT_SYSTEM_USER_ID);
    }

    /**
     * The system user of the master tenant.
     */
    public static BasicAccountInfo createMasterSystem() {
        return createSystem(MultitenancyConstants.MASTER_TENANT_UUID);
    }

    @Override
    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    @Override
    public Long getUserId() {
        return userId;
    }

    @Override
    public boolean hasUser() {
        // For example, null, the system id and the anonymous id all give false, while any other
        // id, such as 42, gives true.
        return userId != null && !PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId)
                && !PlatformConstants.DEFAULT_ANONYMOUS_USER_ID.equals(userId);
    }

    public boolean isSystem() {
        // Only the system id counts; an anonymous or null user is not the system.
        return PlatformConstants.DEFAULT_SYSTEM_USER_ID.equals(userId);
    }

    @Override
    public boolean belongsToTenant(String tid) {
        // A null own tenant never matches, not even a null argument.
        return tenantIdentifier != null && tenantIdentifier.equals(tid);
    }

    private static AccountInfo currentAccount() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication, or one that does not implement AccountInfoSupport, counts as
        // no account.
        return auth instanceof AccountInfoSupport ? ((AccountInfoSupport) auth).getAccountInfo() : null;
    }

    private static Long currentUserIdOr(Long fallback) {
        AccountInfo current = currentAccount();
        // A found account whose user id is null also falls back.
        return current != null && current.getUserId() != null ? current.getUserId() : fallback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BasicAccountInfo)) {
            return false;
        }
        BasicAccountInfo that = (BasicAccountInfo) o;
        // Only BasicAccountInfo instances can be equal; another AccountInfo with the same values
        // is not.
        return Objects.equals(tenantIdentifier, that.tenantIdentifier) && Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantIdentifier, userId);
    }

    @Override
    public String toString() {
        return "Account[tenant=" + tenantIdentifier + ", user=" + userId + "]";
    }
}
