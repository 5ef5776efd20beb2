/*
 * Manages stored user accounts: it creates local users, edits local and Active Directory users,
 * changes profiles and passwords, enables, disables and soft-deletes users in bulk, purges deleted
 * users, groups and domains, assigns roles to users and Active Directory groups, and maintains
 * two-factor and app-password settings. Most single-user edits follow the same path: load the user
 * by id through gr, assert it exists, take an exclusive EDIT lock with lockExclusively, change the
 * entity, save it, then report through the alerter. The bulk methods lock the whole list through
 * getLockListExclusively and LockUtils.assertLocked, and several of them first reject users whose
 * tenant is remote, using hasUserFromRemoteTenant. Any lock taken is released in a finally block.
 * Every public method rethrows any Throwable wrapped in UsersServiceException.
 */
package com.company.product.services.security.user.core.operation;

import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.events.UserCreatedEvent;
import com.company.product.services.authentication.events.UserEditedEvent;
import com.company.product.services.authentication.events.UserPasswordUpdatedEvent;
import com.company.product.services.authentication.events.UserProfileUpdatedEvent;
import com.company.product.services.authentication.events.UserRemovedEvent;
import com.company.product.services.authentication.events.UsersDisabledEvent;
import com.company.product.services.authentication.events.UsersEnabledEvent;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserDao;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersServiceException;
import com.company.product.services.security.user.core.call.ActiveDcAppPasswordUsersRequest;
import com.company.product.services.security.user.core.call.AssignRoleForUsersRequest;
import com.company.product.services.security.user.core.call.AssignTenantRoleForADEntityRequest;
import com.company.product.services.security.user.core.call.ChangeUserPasswordRequest;
import com.company.product.services.security.user.core.call.ChangeUserProfileRequest;
import com.company.product.services.security.user.core.call.CreateLocalUserRequest;
import com.company.product.services.security.user.core.call.DeleteUsersRequest;
import com.company.product.services.security.user.core.call.DisableUsersRequest;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.security.user.core.call.RemoveDeletedUsersGroupsRequest;
import com.company.product.services.security.user.core.call.UpdateADUserRequest;
import com.company.product.services.security.user.core.call.UpdateLocalUserRequest;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.PasswordGenerator;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Lombok builds a constructor over all final fields, so every collaborator below is supplied
 * through that constructor.
 */
@Component
@RequiredArgsConstructor
public class ManageUserOperation {

    /**
     * Single gateway for loading, saving, reattaching, removing and writing entities throughout
     * this class.
     */
    private final GenericResolver gr;
    /**
     * Each lock or lock container taken here is handed back to unlock in the finally block of the
     * same method.
     */
    private final LockService lockService;
    /**
     * Receives the l7info audit messages and eventInfo events from every operation in this class.
     */
    @Qualifier("AlerterUsersRoles")
    private final Alerter alerter;
    /**
     * Used only in updateUser, for the warning that a remote tenant was disconnected after a
     * credential change.
     */
    @Qualifier("AlerterMSPConnection")
    private final Alerter alerterMSP;
    private final ADGroupService adGroupService;
    private final ADDomainService adDomainService;
    private final AuthenticationService authenticationService;
    /**
     * Used only by enableTwoFa, which changes two-factor state through the DAO rather than by
     * saving entities.
     */
    private final UserDao userDao;
    /**
     * Together with the connection-info service below, used only when a remote-tenant user's
     * password changes while that tenant is connected.
     */
    private final MspPreLoadService mspPreLoadService;
    private final RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    @RunAsMasterTenant
    public void createUser(CreateLocalUserRequest request) throws UsersServiceException {
        try {
            // A generated password replaces any value the caller supplied and is written back into
            // the request, so the caller can read it from the request after the call.
            if (request.isGeneratePassword()) {
                String password = PasswordGenerator.generatePassword();
                request.setPassword(password);
            }
            // Each new user gets its own fresh salt, passed to the User constructor before any
            // password is set.
            String salt = UserRoleUtils.createUserSalt();
            // A null tenant uuid leaves the user without a tenant; hasUserFromRemoteTenant later
            // treats such users as local.
            Tenant tenant = !Objects.isNull(request.getTenantUuid()) ? gr.getByUuid(Tenant.class, request.getTenantUuid())
                    : null;
            // The role is not null-checked here; the app-password step and the alert below both
            // allow for a null role.
            Role role = gr.get(Role.class, request.getRoleId());
            // New users start enabled, not deleted, of NORMAL type, flagged for first login, with
            // zero logins and two-factor off; added and updated come from two separate clock
            // reads.
            User user = new User(salt)
                    .setFirstLogin(true)
                    .setLoggedInCount(0)
                    .setLogin(request.getUsername()).setFullName(request.getName()).setDeleted(false)
                    .setType(User.TYPE.NORMAL).setDescription(request.getDescription()).setTenant(tenant)
                    .setRole(role).setEmail(request.getEmail()).setState(User.STATE.ENABLED)
                    .setTwoFaInfo(new TwoFaInfo().setEnabled(false))
                    .setAdded(DatetimeUtils.getCurrentDatetime())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            // Runs after construction, so the salt is already in place, and uses either the
            // generated or the supplied password.
            user.updatePassword(request.getPassword());

            // active direct connect setting
            if (role != null && role.isActiveDirectConnect() && user.getActiveDcAppPassword() == null) {
                // The null check keeps any app password already present.
                user.setActiveDcAppPassword(PasswordGenerator.generateActiveDcAppPassword());
            }

            // Saved before any alert, so a failed save reaches the catch block and no alert or
            // event is sent.
            gr.save(user);

            // Permissions are comma-joined for the message: a role with permissions ["A","B"] logs
            // "A,B"; a null role logs an empty string.
            alerter.l7info("services.user.create", user.getLogin(), InventoryUtils.getName(role),
                    role == null ? "" : String.join(",", role.getPermissions()));
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserCreatedEvent(user.getLogin()));
        } catch (Throwable t) {
            // Errors as well as exceptions are caught and rethrown wrapped.
            throw new UsersServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void updateUser(UpdateLocalUserRequest request) throws UsersServiceException {
        // Stays null until the lock is acquired, so a failure before locking, such as a missing
        // user, hands null to unlock in the finally block.
        LockResult lock = null;
        try {
            User user = gr.get(User.class, request.getId());
            // The failure from a missing user is caught below and rethrown wrapped in
            // UsersServiceException.
            ValidationUtils.assertNotNull(user, "common.no.item");

            // lockExclusively throws unless the lock is held, so none of the changes below run
            // without the lock.
            lock = lockExclusively(user, toLockOwner(Lang.get("services.user.lock.update.local.user")),
                    LockingConstants.LOCK_REASON.EDIT);
            user.setLogin(request.getUsername());
            user.setFullName(request.getName());
            user.setDescription(request.getDescription());
            user.setEmail(request.getEmail());
            // Administrators keep their role and permission timestamp; Boolean.TRUE.equals treats
            // a null flag as not administrator.
            if (!Boolean.TRUE.equals(user.getAdministrator())) {
                // Must run before the role is replaced; it stamps permissionsChanged only when the
                // role changed and the user is not the one in the current session.
                setPermissionChanged(user, request.isRoleChanged());
                user.setRole(gr.get(Role.class, request.getRoleId()));
            }
            // A null password keeps the current one.
            if (!Objects.isNull(request.getPassword())) {
                user.updatePassword(request.getPassword());
            }
            // getTwoFaInfo must be non-null for every edited user at this point.
            user.getTwoFaInfo().setEnabled(request.isTwoFaEnabled());
            // Turning two-factor off resets the email status to UN_VERIFIED and clears the
            // alternative email, so a later re-enable starts from an unverified state.
            if (!request.isTwoFaEnabled()) {
                user.getTwoFaInfo().setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS.UN_VERIFIED);
                user.setAlternativeEmail(null);
            } else {
                // Enabling two-factor for a user of a remote tenant is rejected before the save
                // below runs; a user without a tenant passes this check.
                if (user.getTenant() != null) {
                    // The tenant is reattached before its isRemoteTenant flag is read.
                    Tenant tenant = gr.reattach(user.getTenant());
                    if (tenant.isRemoteTenant()) {
                        // MSP
                        throw new UserServiceException(
                                Lang.get("services.msp.enable.twofa.option.error", user.getLogin()));
                    }
                }
            }
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(user);

            // The role is loaded again from the request id only for the alert, so the message
            // names the requested role even for an administrator whose role was left unchanged.
            Role role = gr.get(Role.class, request.getRoleId());
            alerter.l7info("services.user.update", user.getLogin(), InventoryUtils.getName(role),
                    role == null ? "" : String.join(",", role.getPermissions()));
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserEditedEvent(user.getLogin()));

            // Uses the reattached role of the saved user, so an administrator's session gets the
            // role it kept, not the requested one.
            if (request.isApplyPermissions()) {
                authenticationService.applyPermissionsToCurrentlyLoggedUser(user, gr.reattach(user.getRole()));
            }

            Tenant tenant = user.getTenant() != null ? gr.reattach(user.getTenant()) : null;
            // Remote-tenant handling runs only when a new password was supplied in this request.
            if (tenant != null && tenant.getType() == Tenant.TYPE.REMOTE_TENANT && request.getPassword() != null) {
                // The tenant is notified of the credential change before it is disconnected; if it
                // is not connected, nothing is done and no warning is sent.
                if (remoteTenantConnectionInfoService.isConnected(tenant.getUuid())) {
                    mspPreLoadService.notifyUserCredentialChange(tenant.getUuid());
                    remoteTenantConnectionInfoService.disconnectRemoteTenant(tenant.getUuid(), true);

                    alerterMSP.l7warn("services.msp.user.change.credential", user.getLogin(), tenant.getName(),
                            tenant.getUuid());
                }
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            // Reached on success and on failure alike.
            lockService.unlock(lock);
        }
    }

    @RunAsMasterTenant
    public void updateADUser(UpdateADUserRequest request) throws UsersServiceException {
        LockResult lock = null;
        try {
            User user = gr.get(User.class, request.getId());
            ValidationUtils.assertNotNull(user, "common.no.item");

            lock = lockExclusively(user, toLockOwner(Lang.get("services.user.lock.update.ad.user")),
                    LockingConstants.LOCK_REASON.EDIT);
            // Only description, role and the two-factor flag change for Active Directory users;
            // login, name and email are left alone.
            user.setDescription(request.getDescription());
            // Unlike updateUser there is no administrator check, so the role is always replaced.
            setPermissionChanged(user, request.isRoleChanged());
            user.setRole(gr.get(Role.class, request.getRoleId()));
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            twoFaInfo.setEnabled(request.isTwoFaEnabled());
            // Disabling two-factor clears the alternative email but leaves the email status
            // unchanged, and enabling has no remote-tenant check.
            if (!request.isTwoFaEnabled()) {
                user.setAlternativeEmail(null);
            }

            gr.save(user);
            // Only an audit message is sent; no UserEditedEvent is raised for Active Directory
            // users.
            alerter.l7info("services.user.ad.update", user.getLogin());
            if (request.isApplyPermissions()) {
                authenticationService.applyPermissionsToCurrentlyLoggedUser(user, gr.reattach(user.getRole()));
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @RunAsMasterTenant
    public void changeUserProfile(ChangeUserProfileRequest request) throws UsersServiceException {
        LockResult lock = null;
        try {
            User user = gr.get(User.class, request.getId());
            ValidationUtils.assertNotNull(user, "common.no.item");

            // Active Directory users are rejected before locking, so the lock is still null when
            // the finally block runs.
            if (User.TYPE.ACTIVE_DIRECTORY == user.getType()) {
                throw new UsersServiceException(Lang.get("services.auth.ad.change.profile.not.support"));
            }

            lock = lockExclusively(user, toLockOwner(Lang.get("services.user.lock.update.profile.user")),
                    LockingConstants.LOCK_REASON.EDIT);
            // Only full name and email change; login, role and password are untouched.
            user.setFullName(request.getName())
                    .setEmail(request.getEmail())
                    .setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(user);

            alerter.l7info("services.user.update.profile", user.getLogin());
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserProfileUpdatedEvent(user.getLogin()));
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @RunAsMasterTenant
    public void changeUserPassword(ChangeUserPasswordRequest request) throws UsersServiceException {
        LockResult lock = null;
        try {
            User user = gr.get(User.class, request.getId());
            ValidationUtils.assertNotNull(user, "common.no.item");

            // Both rejections come before locking, so an Active Directory user or a wrong current
            // password never takes the lock.
            if (User.TYPE.ACTIVE_DIRECTORY == user.getType()) {
                throw new UsersServiceException(Lang.get("services.auth.ad.change.password.not.support"));
            }

            // A null current password is rejected the same way as a wrong one.
            if (request.getCurrentPassword() == null || !user.isCorrectPassword(request.getCurrentPassword())) {
                throw new UsersServiceException(Lang.get("services.auth.current.password.not.correct"));
            }

            lock = lockExclusively(user, toLockOwner(Lang.get("services.user.lock.update.password.user")),
                    LockingConstants.LOCK_REASON.EDIT);

            // updated is stamped together with the new password so the save carries both.
            user.updatePassword(request.getNewPassword());
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(user);

            alerter.l7info("services.user.update.password", user.getLogin());
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserPasswordUpdatedEvent(user.getLogin()));
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @RunAsMasterTenant
    public void disableUsers(DisableUsersRequest request) throws UsersServiceException {
        LockContainer lockContainer = null;
        try {
            List<User> users = gr.get(User.class, request.getIds());
            // The remote-tenant rejection applies only to disabling; enabling users of a remote
            // tenant is allowed.
            if (request.isDisable() && hasUserFromRemoteTenant(users)) {
                throw new UsersServiceException(Lang.get("services.msp.disable.user.error"));
            }

            // The lock reason follows the direction: DISABLE when disabling, ENABLE when enabling.
            lockContainer = getLockListExclusively(users, toLockOwner(Lang.get("services.user.lock.disable")),
                    request.isDisable() ? LockingConstants.LOCK_REASON.DISABLE : LockingConstants.LOCK_REASON.ENABLE);
            // The state change below runs only after assertLocked has passed on the whole
            // container.
            LockUtils.assertLocked(lockContainer);

            // The enabled state is the inverse of the disable flag: disable=true gives
            // enabled=false.
            UserRoleUtils.setUserEnabledState(users, !request.isDisable());
            gr.save(users);
            // Logins are comma-joined for both the audit message and the event, for example
            // "u1,u2".
            String userList = users.stream().map(User::getLogin).collect(Collectors.joining(","));
            alerter.l7info(request.isDisable() ? "services.user.disabled" : "services.user.enabled", userList);
            alerter.eventInfo(EventConstants.SOURCE.AUTH,
                    request.isDisable() ? new UsersDisabledEvent(userList) : new UsersEnabledEvent(userList));
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @RunAsMasterTenant
    public void deleteUsers(DeleteUsersRequest request) throws UsersServiceException {
        LockContainer lockContainer = null;
        try {
            List<User> users = gr.get(User.class, request.getIds());
            // A single Active Directory user in the batch rejects the whole batch, and this check
            // runs before the remote-tenant check.
            if (users.stream().anyMatch(u -> User.TYPE.ACTIVE_DIRECTORY == u.getType())) {
                throw new UsersServiceException(Lang.get("services.user.not.delete.ad.user"));
            }
            if (hasUserFromRemoteTenant(users)) {
                throw new UsersServiceException(Lang.get("services.msp.delete.user.error"));
            }

            lockContainer = getLockListExclusively(users, toLockOwner(Lang.get("services.user.lock.delete")),
                    LockingConstants.LOCK_REASON.DELETE);
            LockUtils.assertLocked(lockContainer);

            // Users are only marked here; gr.remove is called only from removeUser, which
            // removeDeletedUsersGroups reaches for users whose isDeleted is true and whose state
            // is DELETED.
            UserRoleUtils.markDeletedUsers(users, false);
            gr.save(users);
            String userList = users.stream().map(User::getLogin).collect(Collectors.joining(","));
            // No UserRemovedEvent is sent here; removeUser sends it when local users are
            // physically removed.
            alerter.l7info("services.user.mark.deleted", userList);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @RunAsMasterTenant
    public void assignRoleForUsers(AssignRoleForUsersRequest request) throws UsersServiceException {
        LockContainer lockContainer = null;
        try {
            // These two values track whether the session's own user is in the batch, so its
            // permissions can be applied directly after the save.
            boolean applyPermissionChange = false;
            Long currentUserId = null;
            Role role = gr.get(Role.class, request.getRoleId());
            // A missing role rejects the call before any user is loaded or locked.
            if (role == null) {
                throw new UsersServiceException(Lang.get("services.role.not.existed"));
            }

            List<User> users = gr.get(User.class, request.getIds());
            if (hasUserFromRemoteTenant(users)) {
                throw new UsersServiceException(Lang.get("services.msp.assign.role.user.error"));
            }

            lockContainer = getLockListExclusively(users, toLockOwner(Lang.get("services.user.lock.assign.role")),
                    LockingConstants.LOCK_REASON.EDIT);
            LockUtils.assertLocked(lockContainer);

            for (User user : users) {
                // Administrators are skipped but are still in the saved list and in the audit
                // message.
                if (Boolean.TRUE.equals(user.getAdministrator())) {
                    continue;
                }
                user.setRole(role);
                user.setUpdated(DatetimeUtils.getCurrentDatetime());
                // The session user gets no permissionsChanged stamp; its permissions are applied
                // directly after the save instead, while other users are stamped.
                if (AuthenticationService.isCurrentUser(user.getId())) {
                    applyPermissionChange = true;
                    currentUserId = user.getId();
                } else {
                    user.setPermissionsChanged(DatetimeUtils.getCurrentDatetime());
                }
            }
            gr.save(users);
            alerter.l7info("services.user.assign.role",
                    users.stream().map(User::getLogin).collect(Collectors.joining(",")), role.getName());
            // The session user is loaded again after the save, so the permissions are applied to
            // the stored state.
            if (applyPermissionChange && currentUserId != null) {
                User user = gr.get(User.class, currentUserId);
                authenticationService.applyPermissionsToCurrentlyLoggedUser(user, role);
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @RunAsMasterTenant
    public void assignTenantRoleForADEntity(AssignTenantRoleForADEntityRequest request) throws UsersServiceException {
        LockContainer lockContainer = null;
        try {
            // A null tenant uuid means groups keep their current tenant, and the audit message
            // names the master tenant.
            Tenant tenant = request.getTenantUuid() != null ? gr.getByUuid(Tenant.class, request.getTenantUuid()) : null;
            Role role = gr.get(Role.class, request.getRoleId());

            List<ADGroup> adGroups = new ArrayList<>();
            // A null or empty id array leaves the list empty, so the call returns below without
            // locking or auditing.
            if (request.getAdGroupIds() != null && request.getAdGroupIds().length > 0) {
                adGroups.addAll(gr.get(ADGroup.class, request.getAdGroupIds()));
            }

            if (CollectionUtils.isEmpty(adGroups)) {
                return;
            }
            // The groups are copied into a list of Identifiable to pass to the lock helper.
            List<Identifiable> items = new ArrayList<>(adGroups);
            lockContainer = getLockListExclusively(items,
                    toLockOwner(Lang.get("services.add.active.directory.user.lock.assign.tenant.role")),
                    LockingConstants.LOCK_REASON.EDIT);
            LockUtils.assertLocked(lockContainer);

            if (CollectionUtils.isNotEmpty(adGroups)) {
                adGroups.forEach(group -> {
                    // Only groups that have no role yet are changed; groups that already have a
                    // role are skipped even when a tenant is given.
                    if (group.getRole() == null) {
                        if (tenant != null) {
                            group.setTenant(tenant);
                        }
                        group.setRole(role).setState(ADGroup.STATE.ENABLED)
                                .setUpdated(DatetimeUtils.getCurrentDatetime());
                        // Each group is saved on its own inside the loop, so groups saved before a
                        // failure in a later group stay saved.
                        gr.save(group);
                        alerter.l7info("services.ad.group.assign.role", group.getName(), role.getName(),
                                tenant != null ? tenant.getName() : Lang.get("services.user.master.tenant"));
                    }
                });
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @RunAsMasterTenant
    public void removeDeletedUsersGroups(RemoveDeletedUsersGroupsRequest request) throws UsersServiceException {
        try {
            // Users are purged first, then Active Directory groups, then domains; the finish
            // message reports the elapsed time in whole seconds, e.g. 90.7 seconds is logged as
            // 90.
            alerter.l7info("services.user.group.start");
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            // handleRemoveDeletedUsers catches its own failures, so group and domain cleanup still
            // run after a failed user purge.
            handleRemoveDeletedUsers();
            adGroupService.removeDeletedGroups();
            adDomainService.removeDeletedDomains();
            alerter.l7info("services.user.group.finish",
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    private void handleRemoveDeletedUsers() {
        try {
            // Only users with isDeleted true and state DELETED are selected.
            List<User> deletedUsers = gr.getMultipleByAttribute(User.class, null, "isDeleted", true, "state",
                    User.STATE.DELETED);
            if (CollectionUtils.isEmpty(deletedUsers)) {
                return;
            }

            // A failure on one user ends the loop; the rest stay for a later run, and the error is
            // only reported through alerter.error, never rethrown.
            for (User user : deletedUsers) {
                removeUser(user);
            }
            // Reached only when the selection was non-empty and every removal succeeded.
            alerter.l7info("services.user.group.finish.remove.users");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void removeUser(User user) {
        // The type is read before removal; login and id are read from the in-memory object
        // afterwards.
        boolean isLocalUser = user.getType() != User.TYPE.ACTIVE_DIRECTORY;
        gr.remove(user);
        alerter.l7info("services.user.group.remove.user", user.getLogin(), user.getId());
        // Active Directory users are removed with only an audit message; local users also raise a
        // UserRemovedEvent.
        if (isLocalUser) {
            alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserRemovedEvent(user.getLogin()));
        }
    }

    private LockContainer getLockListExclusively(List<? extends Identifiable> items, LockOwner owner,
            LockingConstants.LOCK_REASON lockReason) throws LockServiceException {

        // Lock request construction is delegated to UserRoleUtils; the container is returned
        // unchecked, so callers run LockUtils.assertLocked themselves.
        List<LockRequest> lockRequests = UserRoleUtils.getLockRequests(items, owner, lockReason);
        return lockService.lock(lockRequests, null);
    }

    private LockResult lockExclusively(Identifiable item, LockOwner owner, LockingConstants.LOCK_REASON lockReason)
            throws LockServiceException {
        // Requests an exclusive lock on the single item; assertLocked throws unless it was granted
        // and otherwise returns the same result.
        LockResult lock = lockService.lock(LockRequest.exclusive(item, owner, true, lockReason));
        return LockUtils.assertLocked(lock);
    }

    private LockOwner toLockOwner(String actionName) {
        // The owner label is the localized base text with the action name inserted, so each
        // operation shows its own lock owner.
        return LockOwner.create(Lang.get("services.user.lock.owner.base", actionName));
    }

    private void setPermissionChanged(User user, boolean roleChanged) {
        // Both conditions must hold: the role changed, and the user is not the one logged in to
        // the current session, whose permissions are applied directly instead.
        if (!AuthenticationService.isCurrentUser(user.getId()) && roleChanged) {
            user.setPermissionsChanged(DatetimeUtils.getCurrentDatetime());
        }
    }

    @RunAsMasterTenant
    public void updateTwoFaConfig(UpdateTwoFaInfoRequest request) throws UsersServiceException {
        LockResult lock = null;
        try {
            User user = gr.get(User.class, request.getId());
            ValidationUtils.assertNotNull(user, "common.no.item");

            lock = lockExclusively(user, toLockOwner(Lang.get("services.user.lock.update.twofa.user")),
                    LockingConstants.LOCK_REASON.EDIT);

            // The request's backup codes must be non-null, since the StringBuilder is built
            // directly from them.
            StringBuilder tmpBackupCodes = new StringBuilder(request.getBackupCodes());
            TwoFaInfo twoFaInfo = user.getTwoFaInfo();
            // New codes come first and existing codes are appended after a comma: new "a1,a2" with
            // existing "b1" gives "a1,a2,b1".
            if (twoFaInfo.getBackupCodes() != null) {
                tmpBackupCodes.append("," + twoFaInfo.getBackupCodes());
            }
            // Whatever the previous state, two-factor ends up enabled, email VERIFIED and the
            // method set to GOOGLE_AUTHENTICATION.
            twoFaInfo.setEnabled(true).setBackupCodes(tmpBackupCodes.toString())
                    .setEmailStatus(TwoFaInfo.TWO_FA_EMAIL_STATUS.VERIFIED)
                    .setMethodType(TwoFaInfo.TWO_FA_METHOD_TYPE.GOOGLE_AUTHENTICATION);
            // A null secret key or QR code keeps the stored one.
            if (request.getSecretKey() != null) {
                twoFaInfo.setSecretKey(request.getSecretKey());
            }
            if (request.getQrCode() != null) {
                twoFaInfo.setQrCode(request.getQrCode());
            }
            user.setUpdated(DatetimeUtils.getCurrentDatetime());
            gr.save(user);
            // When the edited user is the one logged in to the current session, that session's
            // two-factor state is refreshed right away.
            UserAuthenticationToken currentAuthentication = AuthenticationInfoService.getUserAuthentication();
            if (currentAuthentication != null && user.getId().equals(currentAuthentication.getUserId())) {
                authenticationService.applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
            }
            alerter.l7info("services.user.update.twofa", user.getLogin());
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    @RunAsMasterTenant
    public void enableTwoFa(EnableTwoFaRequest request) throws UsersServiceException {
        LockContainer lockContainer = null;
        try {
            List<User> users = gr.get(User.class, request.getIds());
            boolean enable = request.isEnable();
            // The lock reason follows the direction: ENABLE when enabling, DISABLE when disabling.
            lockContainer = getLockListExclusively(users,
                    toLockOwner(Lang.get("services.user.twofa.lock.disable")),
                    enable ? LockingConstants.LOCK_REASON.ENABLE : LockingConstants.LOCK_REASON.DISABLE);
            LockUtils.assertLocked(lockContainer);
            // The state is written through the DAO inside gr.write for the loaded list; there is
            // no remote-tenant check and no updated stamp here.
            gr.write(() -> userDao.setTwoFaState(users, enable));
            alerter.l7info(enable ? "services.user.twofa.enabled" : "services.user.twofa.disabled",
                    users.stream().map(User::getLogin).collect(Collectors.joining(",")));
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lockContainer);
        }
    }

    @RunAsMasterTenant
    public void updateTwoFaVerifyMethod(Long id, TwoFaInfo.TWO_FA_METHOD_TYPE verifyMethod)
            throws UsersServiceException {
        LockResult lock = null;
        try {
            User user = gr.get(User.class, id);
            ValidationUtils.assertNotNull(user, "common.no.item");

            lock = lockExclusively(user, toLockOwner(Lang.get("services.user.lock.update.twofa.user")),
                    LockingConstants.LOCK_REASON.EDIT);
            // Only the method type changes; the updated timestamp is left as it was.
            user.getTwoFaInfo().setMethodType(verifyMethod);
            gr.save(user);
            alerter.l7info("services.user.update.twofa", user.getLogin());
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private boolean hasUserFromRemoteTenant(List<User> users) {
        // Short-circuits on the first remote match; users without a tenant count as local, and an
        // empty list returns false.
        return users.stream().anyMatch(u -> u.getTenant() != null
                && MultitenancyInfoService.isRemoteTenant(gr.reattach(u.getTenant()).getUuid()));
    }

    @RunAsMasterTenant
    public void generateActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
        try {
            List<User> users = gr.get(User.class, request.getIds());
            for (User user : users) {
                // Only users without an app password get one; existing passwords are kept, and
                // there is no lock or role check here.
                if (user.getActiveDcAppPassword() == null) {
                    String password = PasswordGenerator.generateActiveDcAppPassword();
                    user.setActiveDcAppPassword(password);
                }
            }
            gr.save(users);
            String userList = users.stream().map(User::getLogin).collect(Collectors.joining(","));
            // Every loaded login is listed, including those whose password was kept.
            alerter.l7info("services.user.generate.app.password", userList);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void deleteActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
        try {
            List<User> users = gr.get(User.class, request.getIds());
            for (User user : users) {
                // Every loaded user's app password is cleared, with no lock taken.
                user.setActiveDcAppPassword(null);
            }
            gr.save(users);
            String userList = users.stream().map(User::getLogin).collect(Collectors.joining(","));
            alerter.l7info("services.user.delete.app.password", userList);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @RunAsMasterTenant
    public File downloadActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
        try {
            List<User> users = gr.get(User.class, request.getIds());
            // Each call uses its own new temporary directory, so calls never share the file.
            File file = new File(Files.createTempDirectory("app_password").toFile(), "app_password.txt");
            // With an empty user list nothing is written, and the returned File does not exist.
            if (!CollectionUtils.isEmpty(users)) {
                // Only the first loaded user's password is written; it is UTF-8 encoded and then
                // Base64 encoded, so "abc" becomes "YWJj".
                String password = users.get(0).getActiveDcAppPassword();
                String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
                // The false flag overwrites rather than appends.
                FileUtils.writeStringToFile(file, encodedPassword, StandardCharsets.UTF_8, false);
            }
            return file;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

}
