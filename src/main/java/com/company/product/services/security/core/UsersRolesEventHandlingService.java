/*
 * Brings roles, users, AD groups and AD domains in line with the installed license, at
 * master-tenant startup and whenever a license is installed for the master tenant. Each pass reads
 * three license flags, then runs the role, user, group and domain steps in a fixed order. Each
 * step queries only records whose isDisabledByUnsupportedLicense flag and state must flip, updates
 * and saves them, and posts an info alert naming them. Role IDs flagged by the role steps feed the
 * user and group steps, so roles must be saved first; every step catches its own failures so the
 * later ones still run.
 */
package com.company.product.services.security.core;

import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.core.dao.FilterCriterion.TYPE.EQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.IN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NEQ;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NIN;
import static com.company.product.services.core.dao.FilterCriterion.TYPE.NOT_NULL;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMasterTenant;
import static com.company.product.services.multitenancy.core.MultitenancyInfoService.isMultitenancyModeEnabled;
import static com.company.product.services.security.role.core.model.Role.PROTECTED_ROLES_MT_MODES;
import static com.company.product.services.security.role.core.model.Role.PROTECTED_ROLES_ST_MODES;
import static com.company.product.services.security.role.core.model.Role.TYPE.REMOTE_TENANT;
import static com.company.product.utils.CollectionUtils.isNotNullAndNotEmpty;

@Service
public class UsersRolesEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;
    @Autowired
    private LicensingService licensingService;


    /**
     * Acts only for the master tenant at startup: registers this bean's listeners with the
     * alerter, then applies the current license once.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant() && request.isStartup()) {
            alerter.addListenersForInstance(this);
            updateUsersRolesGroupsState();
        }
    }

    /**
     * Ignores events for any tenant other than the master, and otherwise runs the same full update
     * as startup.
     */
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event){
        if (!isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        updateUsersRolesGroupsState();
    }

    private void updateUsersRolesGroupsState() {
        // Each canDo call defaults to false, so an absent property counts as unlicensed.
        boolean canDoUsersRole = licensingService.canDo(PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, false);
        boolean canDoADIntegration = licensingService.canDo(PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false);
        boolean canDoCallToMotherShip = licensingService.canDo(PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
        // Roles go first because getRoleIdsDisabledByLicense reads the flags these two calls have
        // just saved.
        changeRolesState(canDoUsersRole, false);
        changeRolesState(canDoCallToMotherShip, true);
        // The flagged role IDs are loaded only when users-roles is unlicensed; otherwise null
        // leaves the user and group queries unrestricted by role.
        List<Long> filterRoles = !canDoUsersRole ? getRoleIdsDisabledByLicense() : null;
        changeUsersState(canDoUsersRole, false, filterRoles); //normal user
        // Example: users-roles off and AD on gives false with the flagged role IDs, so only AD
        // users in those roles are disabled; AD off gives false with null, so AD users in every
        // role are disabled; both on gives true with null, re-enabling all flagged AD users.
        changeUsersState(canDoUsersRole && canDoADIntegration, true,
                !canDoUsersRole && canDoADIntegration ? filterRoles : null); //AD user
        // Groups follow the same license and role-filter rule as AD users.
        changeGroupsState(canDoUsersRole && canDoADIntegration, !canDoUsersRole && canDoADIntegration ? filterRoles : null);
        // Domains depend on the AD integration flag alone.
        changeDomainsState(canDoADIntegration);
    }

    /**
     * Returns every role whose flag is true in storage, including roles flagged by earlier runs,
     * not only those changed in this pass.
     */
    private List<Long> getRoleIdsDisabledByLicense() {
        List<Role> roles = gr.getMultipleByAttribute(Role.class, null, "isDisabledByUnsupportedLicense", true);
        return roles.stream().map(Role::getId).collect(Collectors.toList());
    }

    /**
     * Flips the license flag on eligible roles: non-administrator, not REMOTE_TENANT, outside the
     * protected IDs for the current tenancy mode, and limited to either Active Directory connect
     * roles or types other than REMOTE_TENANT and NORMAL.
     */
    private void changeRolesState(boolean licenseSupported, boolean forActiveDirectConnect) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("isAdministrator", NEQ, true));
            cris.add(FilterCriterion.create("type", NEQ, REMOTE_TENANT));
            cris.add(FilterCriterion.create("id", NIN,
                    (isMultitenancyModeEnabled() ? PROTECTED_ROLES_MT_MODES : PROTECTED_ROLES_ST_MODES )));
            // Matching the flag to licenseSupported picks only roles that must change: when
            // supported, the flagged ones to clear; when not, the unflagged ones to set. A rerun
            // under the same license finds none.
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", EQ, licenseSupported));
            if (forActiveDirectConnect) {
                cris.add(FilterCriterion.create("isActiveDirectConnect", EQ, true));
            } else {
                cris.add(FilterCriterion.create("type", NIN, Arrays.asList(Role.TYPE.REMOTE_TENANT, Role.TYPE.NORMAL)));
            }

            List<Role> roles = gr.getList(Role.class, Filter.create(cris)).getList();
            // Besides the flag and timestamp, permissions are replaced by a fixed-size list built
            // from the same strings.
            roles.stream().forEach(r -> r.setDisabledByUnsupportedLicense(!licenseSupported)
                                        .setPermissions(Arrays.asList(r.getPermissions().toArray(new String[0])))
                                        .setUpdated(DatetimeUtils.getCurrentDatetime()));
            // Saved even when the list is empty; the alert below goes out only when at least one
            // role changed.
            gr.save(roles);
            if (isNotNullAndNotEmpty(roles)) {
                List<String> roleNames = roles.stream().map(Role::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported?  "services.license.support.users.roles" :
                                            "services.license.not.support.users.roles";
                alerter.l7info("services.role.new.license.installed",
                        Lang.get(reasonKey), String.join(",", roleNames));
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure here from stopping the user, group and domain
            // steps that follow.
            alerter.error(t);
        }
    }

    /**
     * Selects users by the opposite of the target state and flag: with true, disabled flagged
     * users are passed to setUserEnabledState with true and unflagged; with false, enabled
     * unflagged users are passed with false and flagged. Only users with a role are touched.
     */
    private void changeUsersState(boolean licenseSupported, boolean forADUser, List<Long> filterRoleIds) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", EQ, licenseSupported? User.STATE.DISABLED : User.STATE.ENABLED));
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", EQ, licenseSupported));
            cris.add(FilterCriterion.create("role", NOT_NULL));
            if (forADUser) {
                decorateCriteriaForAdUser(cris);
            } else {
                decorateCriteriaForUser(cris);
            }
            // A null or empty filterRoleIds adds no role.id criterion, so the query then covers
            // every user matching the other criteria.
            addRoleIdFilterToCriteria(cris, filterRoleIds);
            List<User> users = gr.getList(User.class, Filter.create(cris)).getList();
            UserRoleUtils.setUserEnabledState(users, licenseSupported);
            users.forEach(u -> u.setDisabledByUnsupportedLicense(!licenseSupported));
            gr.save(users);
            if (isNotNullAndNotEmpty(users)) {
                List<String> usernames = users.stream().map(User::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported?  "services.license.support.users.roles" :
                        "services.license.not.support.users.roles";
                alerter.l7info("services.user.new.license.installed",
                        Lang.get(reasonKey), String.join(",", usernames));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Same selection and flip as for users, applied to AD groups that have a role, with the state
     * set to ENABLED or DISABLED directly.
     */
    private void changeGroupsState(boolean licenseSupported, List filterRoleIds) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", EQ, licenseSupported? User.STATE.DISABLED : User.STATE.ENABLED));
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", EQ, licenseSupported));
            cris.add(FilterCriterion.create("role", NOT_NULL));
            // An absent or empty list leaves groups in every role eligible.
            if (isNotNullAndNotEmpty(filterRoleIds)) {
                cris.add(FilterCriterion.create("role.id", IN, filterRoleIds));
            }
            List<ADGroup> groups = gr.getList(ADGroup.class, Filter.create(cris)).getList();
            ADGroup.STATE updateState = licenseSupported? ADGroup.STATE.ENABLED :  ADGroup.STATE.DISABLED;
            groups.forEach(g -> g.setDisabledByUnsupportedLicense(!licenseSupported)
                    .setState(updateState).setUpdated(DatetimeUtils.getCurrentDatetime()));
            gr.save(groups);
            if (isNotNullAndNotEmpty(groups)) {
                List<String> groupNames = groups.stream().map(ADGroup::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported?  "services.license.support.users.roles" :
                        "services.license.not.support.users.roles";
                alerter.l7info("services.group.new.license.installed",
                        Lang.get(reasonKey), String.join(",", groupNames));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Flips AD domains by state and flag using only the AD integration license, with no role
     * filter.
     */
    private void changeDomainsState(boolean licenseSupported) {
        try {
            List<FilterCriterion> cris = new ArrayList<>();
            cris.add(FilterCriterion.create("state", EQ, licenseSupported ? ADDomain.STATE.DISABLED : ADDomain.STATE.ENABLED));
            cris.add(FilterCriterion.create("isDisabledByUnsupportedLicense", EQ, licenseSupported));
            List<ADDomain> domains = gr.getList(ADDomain.class, Filter.create(cris)).getList();
            ADDomain.STATE updateState = licenseSupported ? ADDomain.STATE.ENABLED : ADDomain.STATE.DISABLED;
            domains.forEach(g -> g.setDisabledByUnsupportedLicense(!licenseSupported)
                    .setState(updateState).setUpdated(DatetimeUtils.getCurrentDatetime()));
            gr.save(domains);
            if (isNotNullAndNotEmpty(domains)) {
                List<String> domainNames = domains.stream().map(ADDomain::getName).collect(Collectors.toList());
                String reasonKey = licenseSupported?  "services.license.support.users.roles" :
                        "services.license.not.support.users.roles";
                alerter.l7info("services.group.new.license.installed",
                        Lang.get(reasonKey), String.join(",", domainNames));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void decorateCriteriaForAdUser(List<FilterCriterion> cris) {
        cris.add(FilterCriterion.create("type", EQ, User.TYPE.ACTIVE_DIRECTORY));
    }

    /**
     * Excludes Active Directory users and administrators, so the normal-user pass never touches an
     * administrator.
     */
    private void decorateCriteriaForUser(List<FilterCriterion> cris) {
        cris.add(FilterCriterion.create("type", NEQ, User.TYPE.ACTIVE_DIRECTORY));
        cris.add(FilterCriterion.create("isAdministrator", NEQ, true));
    }

    private void addRoleIdFilterToCriteria(List<FilterCriterion> cris, List filterRoleIds) {
        if (isNotNullAndNotEmpty(filterRoleIds)) {
            cris.add(FilterCriterion.create("role.id", IN, filterRoleIds));
        }
    }
}
