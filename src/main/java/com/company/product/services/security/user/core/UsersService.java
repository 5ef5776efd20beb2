/*
 * Handles user accounts. Changes such as create, update, delete, role assignment, two-factor setup
 * and app passwords go to ManageUserOperation. Lookups and checks query GenericResolver directly,
 * and their failures are wrapped in UsersServiceException or UserServiceException.
 * createOrUpdateUsers runs a batch of per-user actions for a tenant, reusing the same create,
 * update and delete methods and recording each user that fails; validateUsersTenantData checks
 * such a batch beforehand against stored users and other tenant drafts. Many methods are marked
 * RunAsMasterTenant, so they read and write users in the master tenant context rather than the
 * caller's.
 */
package com.company.product.services.security.user.core;

import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.integration.TenantReferenceAware;
import com.company.product.services.multitenancy.discovery.call.AssignUsersResponse;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.integration.ADGroupReferenceAware;
import com.company.product.services.security.user.core.call.ActiveDcAppPasswordUsersRequest;
import com.company.product.services.security.user.core.call.AssignRoleForUsersRequest;
import com.company.product.services.security.user.core.call.AssignTenantRoleForADEntityRequest;
import com.company.product.services.security.user.core.call.ChangeUserPasswordRequest;
import com.company.product.services.security.user.core.call.ChangeUserProfileRequest;
import com.company.product.services.security.user.core.call.CreateLocalUserRequest;
import com.company.product.services.security.user.core.call.CreateOrUpdateUsersRequest;
import com.company.product.services.security.user.core.call.DeleteUsersRequest;
import com.company.product.services.security.user.core.call.DisableUsersRequest;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.security.user.core.call.RemoveDeletedUsersGroupsRequest;
import com.company.product.services.security.user.core.call.UpdateADUserRequest;
import com.company.product.services.security.user.core.call.UpdateLocalUserRequest;
import com.company.product.services.security.user.core.operation.ManageUserOperation;
import com.company.product.services.security.user.core.operation.SendUserInformationOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean behind a class-based proxy. It answers the tenant and AD-group reference checks
 * through getReferences and hasReferences, listing or counting users bound to a tenant or group.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class UsersService implements TenantReferenceAware, ADGroupReferenceAware {
	/**
	 * Read only by getNumberUsersLogged, to count which of a set of user ids currently have a
	 * session.
	 */
	@Autowired
	private LoggedUserStore loggedUserStore;
	/**
	 * Used only through enqueue, for background work such as asynchronous removal of deleted users
	 * and groups.
	 */
	@Autowired
	private TaskExecutorService taskExecutorService;

    /**
     * Shared data-access entry point; every query and save in this class goes through it.
     */
    @Autowired
    private GenericResolver gr;

	@Autowired
	private ManageUserOperation manageUserOperation;
	@Autowired
	private SendUserInformationOperation sendUserInformationOperation;
    /**
     * Receives errors from sending a new user's information, which must not fail the user's
     * creation.
     */
    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    /**
     * Logs start and finish of each batch action in createOrUpdateUsers, plus that action's error.
     */
    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerterMt;

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public boolean isUsernameUsed(String username, String oldUsername)
                    throws UsersServiceException {
        try {
	    List<User> users = gr.getMultipleByAttribute(User.class, null, new Object[] {"login", username});
	    return users.stream()
	    		.anyMatch(u -> u.getState() != User.STATE.DELETED && !u.getLogin().equalsIgnoreCase(oldUsername));
	} catch (Throwable t) {
	    throw new UsersServiceException(t);
	}
    }

	@RunAsMasterTenant
	@Transactional(readOnly = true)
	public boolean isEmailUsed(String username, String email, Long userId) throws UsersServiceException {
		try {
			// An empty or missing email is never treated as taken, so users without an email never
			// collide.
			if (StringUtils.isEmpty(email)) {
				return false;
			}
			List<User> users = gr.getMultipleByAttribute(User.class, null, new Object[] {"email", email});
			List<User> usersAlternative = gr.getMultipleByAttribute(User.class, null, new Object[] {"alternativeEmail", email});
			// When some user also has the address as an alternative email, both lists are merged
			// and any non-deleted, non-system user in them makes the result true.
			if (usersAlternative.size() > 0){
				users.addAll(usersAlternative);
				return users.stream()
					.anyMatch(u -> u.getState() != User.STATE.DELETED && u.getType() != User.TYPE.SYSTEM);
			}
			// Otherwise the caller's own record is excluded: by id when userId is given, else by
			// login compared to username ignoring case. Example: userId 7 and the only match has
			// id 7, so the result is false.
			return users.stream()
					.anyMatch(u -> u.getState() != User.STATE.DELETED && u.getType() != User.TYPE.SYSTEM
							&& (userId != null ? !u.getId().equals(userId) : !u.getLogin().equalsIgnoreCase(username)));
		} catch (Throwable t) {
			throw new UsersServiceException(t);
		}
	}

    @RunAsMasterTenant
    public void create(CreateLocalUserRequest request) throws UsersServiceException {
        try {
		    // Passing null as the old name means any live user with this login blocks creation.
		    // The localized exception thrown here is wrapped again by the outer catch.
		    if (isUsernameUsed(request.getUsername(), null)) {
			    throw new UsersServiceException(Lang.get("services.user.username.has.been.used"));
            }
		    manageUserOperation.createUser(request);
            // Sending is best effort: a failure is only reported to the alerter, and the user
            // created on the line above stays in place.
            if (request.isGeneratePassword() || request.isSendEmail()) {
                try {
                    sendUserInformationOperation.sendUserInfo(request.getUsername(), request.getName(), request.getPassword(),
                            request.getEmail());
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * This and the following plain delegates add no tenant switch or wrapping; exceptions come
     * straight from ManageUserOperation.
     */
    public void updateLocalUser(UpdateLocalUserRequest request) throws UsersServiceException {
	manageUserOperation.updateUser(request);
    }

    public void updateADUser(UpdateADUserRequest request) throws UsersServiceException {
	manageUserOperation.updateADUser(request);
    }

    public void changeLocalUserProfile(ChangeUserProfileRequest request) throws UsersServiceException {
	manageUserOperation.changeUserProfile(request);
    }

    public void changeLocalUserPassword(ChangeUserPasswordRequest request) throws UsersServiceException {
	manageUserOperation.changeUserPassword(request);
    }

    public void disableUsers(DisableUsersRequest request) throws UsersServiceException {
	manageUserOperation.disableUsers(request);
    }
    
    public void deleteUsers(DeleteUsersRequest request) throws UsersServiceException {
	    manageUserOperation.deleteUsers(request);
    }

    public void assignRoleForUsers(AssignRoleForUsersRequest request) throws UsersServiceException {
	manageUserOperation.assignRoleForUsers(request);
    }

    public void assignTenantRoleForADGroupsOrUsers(AssignTenantRoleForADEntityRequest request) throws UsersServiceException {
	manageUserOperation.assignTenantRoleForADEntity(request);
    }

    @RunAsMasterTenant
    public void removeDeletedUsersGroups(RemoveDeletedUsersGroupsRequest request) throws UsersServiceException {
		try {
			// In async mode the work runs as a queued task and reports its outcome through
			// request.success or request.failure instead of throwing. So a failure there never
			// reaches this caller.
			if (request.isAsync()) {
				enqueue("services.user.group.task.remove.deleted.items", (factory) -> {
					try {
						manageUserOperation.removeDeletedUsersGroups(request);
						request.success();
					} catch (Throwable t) {
						request.failure(t);
					}
				});
			} else {
				manageUserOperation.removeDeletedUsersGroups(request);
			}
		} catch (Throwable t) {
			throw new UsersServiceException(t);
		}
    }

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public Boolean isUserInactive(Long id) throws UsersServiceException {
        // A missing user is reported as not inactive (false). Any state other than ENABLED,
        // DELETED included, counts as inactive.
        try {
            User user = gr.get(User.class, id);
            return user != null
                    && User.STATE.ENABLED != user.getState();
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @RunAsMasterTenant
    @Transactional(rollbackFor = UsersServiceException.class)
    public Boolean checkForcedLogoutBeforeAndReset(Long id) throws UsersServiceException {
        try {
            // Only the logged-in user's own flag is checked and cleared, so the true result comes
            // back once per forced logout and later calls return false until the flag is set
            // again.
            if (AuthenticationService.isCurrentUser(id)) {
                User user = gr.get(User.class, id);
                if (Boolean.TRUE.equals(user.getForcedLogout())) {
                    user.setForcedLogout(false);
                    gr.save(user);
                    return true;
                }
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
        return false;
    }

    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public boolean isPermissionChanged(Long id) throws UsersServiceException {
        try {
            // A user that no longer exists is treated as having changed permissions, so callers
            // react as they would to a real change.
            User user = gr.get(User.class, id);
            return user == null || AuthenticationService.isPermissionChanged(user);
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    @Override
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<User> getReferences(Tenant tenant) throws UsersServiceException {
	try {
	    // All three criteria must hold: users of this tenant that are ENABLED and have a role.
	    // Disabled users or users without a role do not count as references.
	    List<FilterCriterion> cris = new ArrayList<FilterCriterion>();
	    cris.add(FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant));
	    cris.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, User.STATE.ENABLED));
	    cris.add(FilterCriterion.create("role", FilterCriterion.TYPE.NOT_NULL));
	    return gr.getList(User.class, Filter.create(cris)).getList();
	} catch (Throwable t) {
	    throw new UsersServiceException(t);
	}
    }

    @Override
    @RunAsMasterTenant
    public boolean hasReferences(ADGroup group) throws UsersServiceException {
	try {
	    // Any user tied to the group counts, whatever its state, so even a deleted user keeps the
	    // group referenced.
	    return gr.getInstanceCount(User.class, null, new Object[] {"adGroup", group}) > 0;
	} catch (Throwable t) {
	    throw new UsersServiceException(t);
	}
    }
    
    public long getNumberUsersLogged(Long roleId) throws UsersServiceException {
	try {
	    // Collects ids of ENABLED users holding the role, then asks the logged-user store how many
	    // of those ids have a session.
	    List<Long> userIds = gr.getMultipleByAttribute(User.class, null, new Object[] {"role.id", roleId, "state", User.STATE.ENABLED})
		    .stream()
		    .map(User::getId)
		    .collect(Collectors.toList());
	    return loggedUserStore.countUsersLoggedInList(userIds);
	} catch (Throwable t) {
	    throw new UsersServiceException(t);
	}
    }
    
    /**
     * The task name is the localized text of the key. The account info is created here, on the
     * calling thread, before the task is queued.
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
	taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    @Transactional(readOnly = true)
    public void validateUsersTenantData(List<UserDto> users, ValidateTenantInfoDto res, Long tenantDraftId) throws UsersServiceException {
        try {
            // No users means nothing to check, and res is left untouched.
            if (CollectionUtils.isEmpty(users)) {
                return;
            }
            List<String> usernamesUsed = new ArrayList<>();
            List<String> emailsUsed = new ArrayList<>();
            // Usernames and emails already claimed by every other tenant draft are collected,
            // leaving out the draft being validated so its own entries don't clash with
            // themselves. Without a draft id this step is skipped, and only stored users are
            // checked.
            if (tenantDraftId != null) {
                List<FilterCriterion> cris = new ArrayList<>();
                cris.add(FilterCriterion.create("id", FilterCriterion.TYPE.NEQ, tenantDraftId));
                List<TenantDraft> tenantDrafts = gr.getList(TenantDraft.class, Filter.create(cris)).getList();
                if (CollectionUtils.isNotEmpty(tenantDrafts)) {
                    tenantDrafts.forEach(draft -> {
                        // Each draft keeps its pending usernames and emails as JSON arrays, which
                        // are read back as lists. A draft whose list is missing or empty adds
                        // nothing.
                        List<String> usernames = SerializationUtils.getSharedGsonInstance().fromJson(draft.getJsonNewUsernames(), List.class);
                        if (CollectionUtils.isNotEmpty(usernames)) {
                            usernamesUsed.addAll(usernames);
                        }
                        List<String> emails = SerializationUtils.getSharedGsonInstance().fromJson(draft.getJsonNewEmails(), List.class);
                        if (CollectionUtils.isNotEmpty(emails)) {
                            emailsUsed.addAll(emails);
                        }
                    });
                }
            }

            for (UserDto user : users) {
                switch (user.getAction()) {
                    case ADD_LOCAL: {
                        // A new local user fails if another draft claims the name or a stored live
                        // user has it. Only then is the email checked the same way, so each user
                        // is reported at most once.
                        if (usernamesUsed.contains(user.getUsername()) || isUsernameUsed(user.getUsername(), null)) {
                            res.addFailedNewUser(user.getUsername());
                        } else if (!StringUtils.isEmpty(user.getEmail())
                                && (emailsUsed.contains(user.getEmail()) ||
                                isEmailUsed(user.getUsername(), user.getEmail(), user.getId()))) {
                            res.addFailedNewUser(user.getUsername());
                        }
                        break;
                    }
                    // Edits fail when the target user is gone or DELETED. Users with other
                    // actions, such as DELETE, are not checked here.
                    case EDIT_LOCAL:
                    case EDIT_AD: {
                        User userReturn = gr.get(User.class, user.getId());
                        if (userReturn == null || User.STATE.DELETED == userReturn.getState()) {
                            res.addFailedEditUser(user.getUsername());
                        }
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    /**
     * Applies the ADD_LOCAL, EDIT_AD, EDIT_LOCAL and DELETE actions of the given users;
     * failed users are collected in the returned response.
     */
    @RunAsMasterTenant
    public AssignUsersResponse createOrUpdateUsers(CreateOrUpdateUsersRequest request) throws UsersServiceException {
        try {
            String tenantUuid = request.getTenantUuid();
            List<UserDto> userDtos = request.getUserDtos();

            AssignUsersResponse res = new AssignUsersResponse();

            if (CollectionUtils.isEmpty(userDtos)) {
                return res;
            }

            // Each user runs in its own try block, so one failure is logged and recorded in res
            // while the remaining users still run. Calls such as create() go through this, not the
            // Spring proxy, so they run inside this method's master-tenant context without
            // separate interception.
            for (UserDto userDto : userDtos) {
                try {
                    switch (userDto.getAction()) {
                        case ADD_LOCAL:
                            alerterMt.l7info("services.mt.add.local.user.start", userDto.getUsername(), tenantUuid);
                            create(createLocalUserRequest(userDto, tenantUuid));
                            alerterMt.l7info("services.mt.add.local.user.finish", userDto.getUsername(), tenantUuid);
                            break;
                        case EDIT_AD:
                            alerterMt.l7info("services.mt.edit.ad.user.start", userDto.getUsername(), tenantUuid);
                            updateADUser(updateADUserRequest(userDto));
                            alerterMt.l7info("services.mt.edit.ad.user.finish", userDto.getUsername(), tenantUuid);
                            break;
                        case EDIT_LOCAL:
                            alerterMt.l7info("services.mt.edit.local.user.start", userDto.getUsername(), tenantUuid);
                            updateLocalUser(updateLocalUserRequest(userDto));
                            alerterMt.l7info("services.mt.edit.local.user.finish", userDto.getUsername(), tenantUuid);
                            break;
                        case DELETE:
                            // A DELETE entry without an id is skipped without logging and is not
                            // reported as failed.
                            if (userDto.getId() != null) {
                                alerterMt.l7info("services.mt.delete.user.start", userDto.getUsername(), tenantUuid);
                                deleteUsers(new DeleteUsersRequest().setIds(new Long[]{userDto.getId()}));
                                alerterMt.l7info("services.mt.delete.user.finish", userDto.getUsername(), tenantUuid);
                            }
                    }
                } catch (Throwable t) {
                    alerterMt.error(t);
                    handleFailedCase(res, userDto);
                }
            }
            return res;
        } catch (Throwable t) {
            throw new UsersServiceException(t);
        }
    }

    private CreateLocalUserRequest createLocalUserRequest(UserDto userDto, String tenantUuid) {
        CreateLocalUserRequest userRequest = new CreateLocalUserRequest();
        userRequest.setGeneratePassword(userDto.isGeneratePassword()).setUsername(userDto.getUsername())
                    .setName(userDto.getName()).setPassword(userDto.getPassword())
                    .setEmail(userDto.getEmail()).setDescription(userDto.getDescription())
                .setRoleId(userDto.getRoleId()).setTenantUuid(tenantUuid);
        userRequest.setSendEmail(!StringUtils.isEmpty(userDto.getEmail()));
        return userRequest;
    }

    private UpdateADUserRequest updateADUserRequest(UserDto userDto) {
        UpdateADUserRequest request = new UpdateADUserRequest();
        return request.setId(userDto.getId()).setDescription(userDto.getDescription()).setRoleId(userDto.getRoleId()).setRoleChanged(userDto.isRoleChanged());
    }

    private UpdateLocalUserRequest updateLocalUserRequest(UserDto userDto) {
        UpdateLocalUserRequest request = new UpdateLocalUserRequest();
        // The DTO must carry TwoFaInfo, which is read for the enabled flag and email status; its
        // status is converted to TwoFaInfo's own enum type.
        request.setId(userDto.getId()).setUsername(userDto.getUsername()).setName(userDto.getName())
                    .setEmail(userDto.getEmail()).setDescription(userDto.getDescription()).setRoleId(userDto.getRoleId())
                    .setPassword(userDto.getPassword()).setTwoFaEnabled(userDto.getTwoFaInfo().getEnabled())
                    .setEmailStatus(DtoHelperService.convertTo(TwoFaInfo.TWO_FA_EMAIL_STATUS.class, userDto.getTwoFaInfo().getEmailStatus()));
        request.setRoleChanged(userDto.isRoleChanged());
        return request;
    }

    private void handleFailedCase(AssignUsersResponse res, UserDto userDto) {
        // Maps the action of the failed user to the matching bucket of the response. Actions other
        // than these four add nothing.
        switch (userDto.getAction()) {
            case ADD_LOCAL:
                res.addFailedNewItem(userDto.getUsername());
                break;
            case EDIT_AD:
            case EDIT_LOCAL:
                res.addFailedEditItem(userDto.getUsername());
                break;
            case DELETE:
                res.addFailDeleteItem(userDto.getUsername());
                break;
        }
    }

    public void updateTwoFaConfig(UpdateTwoFaInfoRequest request) throws UsersServiceException {
	manageUserOperation.updateTwoFaConfig(request);
    }

	public void enableTwoFa(EnableTwoFaRequest request) throws UsersServiceException {
		manageUserOperation.enableTwoFa(request);
	}

	public void updateTwoFaVerifyMethod(Long id, TwoFaInfo.TWO_FA_METHOD_TYPE verifyMethod) throws UsersServiceException {
		manageUserOperation.updateTwoFaVerifyMethod(id, verifyMethod);
	}

    public boolean isTwoFaAlreadyApplied() throws UsersServiceException {
	try {
	    // The twoFaInfo alias joins the relation so its enabled flag can be filtered. The count
	    // covers only ENABLED users with two-factor switched on.
	    return gr.getInstanceCount(User.class, Restriction.withAlias("twoFaInfo"),
		    new Object[] {"state", User.STATE.ENABLED, "twoFaInfo.enabled", true}) > 0;
	} catch (Throwable t) {
	    throw new UsersServiceException(t);
	}
    }

	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	@RunAsMasterTenant
	public User resetTwoFaConfig(Long id) throws UserServiceException {
	    try {
			User user = gr.get(User.class, id);

			updateTwoFaConfigToInitialState(user);

			user = gr.save(user);

			return user;
	    } catch (Throwable e) {
		throw new UserServiceException(e);
	    }
	}

        /**
         * Clears every setup step and the alternative email but leaves the enabled flag as it is.
         * Nothing is saved here; resetTwoFaConfig persists the change. Afterwards
         * isAllStepTwoFaConfigured returns false for this user.
         */
        public void updateTwoFaConfigToInitialState(User user) {
	    TwoFaInfo twoFaInfo = user.getTwoFaInfo();
	    twoFaInfo.setSecretKey(null).setQrCode(null).setMethodType(null)
		    		.setEmailStatus(null).setBackupCodes(null);
	    user.setAlternativeEmail(null);
	    user.setTwoFaInfo(twoFaInfo);
		}

	/**
	 * True only when all five setup fields are set; one null, for example after a reset, makes it
	 * false. The user must have TwoFaInfo.
	 */
	public boolean isAllStepTwoFaConfigured(User targetUser) {
	    return targetUser.getTwoFaInfo().getSecretKey() != null && targetUser.getTwoFaInfo().getQrCode() != null
			    && targetUser.getTwoFaInfo().getEmailStatus() != null
			    && targetUser.getTwoFaInfo().getBackupCodes() != null
			    && targetUser.getTwoFaInfo().getMethodType() != null;
	    }

    @RunAsMasterTenant
    public int countTwoFaEnabled() throws UserServiceException {
		try {
		    // Counts TwoFaInfo records with enabled true, without the user-state filter used by
		    // isTwoFaAlreadyApplied, so disabled or deleted users are counted too.
		    return gr.getInstanceCount(TwoFaInfo.class, null, new Object[]{"enabled", true});
		} catch (Throwable e) {
		    throw new UserServiceException(e);
		}
    }

    @RunAsMasterTenant
    public HashMap<String, String> getPairingKey(Long id) throws UserServiceException {
	HashMap<String, String> keyCode = new HashMap<>();

	try {
	    User user = gr.get(User.class, id);

	    TwoFaInfo twoFaInfo = user.getTwoFaInfo();
	    // The map always has the keys "secretKey" and "qrCode", and their values may be null when
	    // setup has not run or was reset.
	    keyCode.put("secretKey", twoFaInfo.getSecretKey());
	    keyCode.put("qrCode", twoFaInfo.getQrCode());
	    return keyCode;
	} catch (Throwable e) {
	    throw new UserServiceException(e);
	}
    }

    @RunAsMasterTenant
    public void generateActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
		// These three app-password methods only switch to the master tenant and delegate.
		manageUserOperation.generateActiveDcAppPassword(request);
    }

    @RunAsMasterTenant
    public void deleteActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
	manageUserOperation.deleteActiveDcAppPassword(request);
    }

    @RunAsMasterTenant
    public File downloadActiveDcAppPassword(ActiveDcAppPasswordUsersRequest request) throws UsersServiceException {
	    return manageUserOperation.downloadActiveDcAppPassword(request);
    }
}
