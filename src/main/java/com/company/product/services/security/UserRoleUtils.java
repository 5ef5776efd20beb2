/*
 * Static helpers that put one timestamp and one new state on every user or AD group in a list,
 * build exclusive lock requests, and create AD users with fresh salts. The file also checks name
 * lengths, orders AD group names parents-first and adds owner suffixes to role names. Nothing here
 * saves anything, so callers must persist the changed entities. processSameRoleName relies on
 * getOwnerName to pick each suffix.
 */
package com.company.product.services.security;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.utils.DatetimeUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;

/**
 * Helpers shared by the user, role and AD services: state changes on lists of users and AD
 * groups, and the names the role lists show.
 */
public final class UserRoleUtils {

    /**
     * The longest login and display name a user row holds.
     */
    public static final int MAX_NAME_LENGTH = 255;

    /**
     * 16 random bytes, which the hex encoding in createUserSalt turns into a 32-character string.
     */
    private static final int SALT_BYTES = 16;

    /**
     * One shared generator for every call; SecureRandom can be used from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private UserRoleUtils() {
    }

    /**
     * Marks the users deleted. isDeleted says the rows go for good (they are removed by the next
     * clean-up); without it a user only leaves the product, and an AD user comes back at its next
     * login when its group still has a role.
     */
    public static void markDeletedUsers(List<User> users, boolean isDeleted) {
        // The time is read once, so every item in one call gets the same updated value.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (User user : users) {
            user.setState(User.STATE.DELETED)
                    .setDeleted(isDeleted)
                    .setUpdated(now);
        }
    }

    /**
     * Takes the groups out of the product: no role and no tenant any more. isDeleted says the
     * groups are gone from their domain too (they are removed by the next clean-up).
     */
    public static void markDeletedForADGroups(List<ADGroup> groups, boolean isDeleted) {
        // Clearing role and tenant is what removes the group from the product; isDeleted alone
        // only marks it for the clean-up.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (ADGroup group : groups) {
            group.setState(ADGroup.STATE.DELETED)
                    .setRole(null)
                    .setTenant(null)
                    .setDeleted(isDeleted)
                    .setUpdated(now);
        }
    }

    /**
     * Sets ENABLED or DISABLED on each user, with one shared update time; a DELETED user given
     * here gets its state overwritten too.
     */
    public static void setUserEnabledState(List<User> users, boolean enabled) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (User user : users) {
            user.setState(enabled ? User.STATE.ENABLED : User.STATE.DISABLED).setUpdated(now);
        }
    }

    /**
     * Works the same way as setUserEnabledState, but on AD groups.
     */
    public static void setGroupEnabledState(List<ADGroup> groups, boolean enabled) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        for (ADGroup group : groups) {
            group.setState(enabled ? ADGroup.STATE.ENABLED : ADGroup.STATE.DISABLED).setUpdated(now);
        }
    }

    /**
     * Builds one exclusive lock request per item, in list order, without locking anything; the
     * caller passes the list to the lock service. An empty list gives an empty list.
     */
    public static List<LockRequest> getLockRequests(List<? extends Identifiable> items, LockOwner owner,
                                                    LockingConstants.LOCK_REASON lockReason) {
        List<LockRequest> requests = new ArrayList<>(items.size());
        for (Identifiable item : items) {
            requests.add(LockRequest.exclusive(item, owner, true, lockReason));
        }
        return requests;
    }

    /**
     * A random salt for a new user's password hash, as hex.
     */
    public static String createUserSalt() {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        // Each byte becomes two hex characters, so the result is always 32 characters long.
        return Hex.encodeHexString(salt);
    }

    /**
     * A new AD user from its directory account; the caller gives it its group, role and tenant.
     */
    public static User createADUser(LdapUserAccount account) {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        // The new user is enabled and counts as a first login. Its login is lowercased, so
        // account.getLoginName() must not be null, and lookups by login must compare in lowercase
        // too.
        return new User(createUserSalt())
                .setFirstLogin(true)
                .setLoggedInCount(0)
                .setLogin(account.getLoginName().toLowerCase())
                .setFullName(account.getDisplayName())
                .setEmail(account.getEmail())
                .setSid(account.getSid())
                .setType(User.TYPE.ACTIVE_DIRECTORY)
                .setInActiveDomain(true)
                .setDeleted(false)
                .setState(User.STATE.ENABLED)
                .setAdded(now)
                .setUpdated(now);
    }

    /**
     * A null name never counts as too long; a 256-character login returns true and a 255-character
     * one returns false.
     */
    public static boolean isNameToLong(String loginName, String displayName) {
        return (loginName != null && loginName.length() > MAX_NAME_LENGTH)
                || (displayName != null && displayName.length() > MAX_NAME_LENGTH);
    }

    /**
     * Orders the parent groups so that a group comes before the groups below it: parents that are
     * nobody's child first.
     */
    public static void sortAdGroupByLevel(List<String> parents, Set<String> children) {
        // Nulls are dropped and names are lowercased, so membership is tested without case.
        Set<String> lowerChildren = children.stream().filter(c -> c != null).map(String::toLowerCase).collect(Collectors.toSet());
        // The sort key is whether the parent also appears as a child, and false sorts before true.
        // For parents [IT, Corp] and children {it}, the result is [Corp, IT]. A null parent sorts
        // first.
        parents.sort(Comparator.comparing(parent -> parent != null && lowerChildren.contains(parent.toLowerCase())));
    }

    /**
     * The name a master tenant shows for a role: a tenant's own role carries its tenant's name.
     */
    public static String getRoleName(String name, boolean masterTenant, Role.TENANT_TYPE tenantType, String tenantName) {
        // The name stays as it is unless a master tenant shows a NORMAL role that has a tenant
        // name. For example, "Admins" for tenant "Sales" becomes "Admins (Sales)".
        if (name == null || !masterTenant || tenantType != Role.TENANT_TYPE.NORMAL || tenantName == null) {
            return name;
        }
        return name + " (" + tenantName + ")";
    }

    /**
     * Roles of one list that share a name get the owner of each in brackets: the tenant's name for
     * a tenant's own role, else the master tenant or all tenants.
     */
    public static void processSameRoleName(List<RoleBasicInfoDto> roles, Tenant tenant, boolean masterTenant) {
        // Groups roles by lowercased name, so "Admin" and "admin" count as the same name; roles
        // with a null name are left alone.
        Map<String, List<RoleBasicInfoDto>> byName = roles.stream()
                .filter(r -> r.getName() != null)
                .collect(Collectors.groupingBy(r -> r.getName().toLowerCase()));
        for (List<RoleBasicInfoDto> sameName : byName.values()) {
            // A name used only once keeps its text unchanged.
            if (sameName.size() < 2) {
                continue;
            }
            for (RoleBasicInfoDto role : sameName) {
                // Every role in a clashing group gets a suffix, including the first one, so no
                // bare name stays ambiguous.
                role.setName(role.getName() + " (" + getOwnerName(role, tenant, masterTenant) + ")");
            }
        }
    }

    private static String getOwnerName(RoleBasicInfoDto role, Tenant tenant, boolean masterTenant) {
        // For a NORMAL role, the role's own tenant name wins. Failing that, a tenant viewer that
        // isn't the master tenant gets its own tenant's name.
        if (role.getTenantType() == ApiConstants.TENANT_TYPE.NORMAL) {
            if (role.getTenantName() != null) {
                return role.getTenantName();
            }
            if (tenant != null && !masterTenant) {
                return tenant.getName();
            }
        }
        // A NORMAL role that reaches this point gets the master-tenant text; an ALL role gets the
        // all-tenants text. Both come from Lang.
        return role.getTenantType() == ApiConstants.TENANT_TYPE.ALL
                ? Lang.get("services.role.tenant.type.all") : Lang.get("services.user.master.tenant");
    }
}
