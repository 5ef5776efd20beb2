/*
 * Exposes the UserManagement remoting API for user administration: reading and listing users,
 * creating and updating local and AD users, enabling, disabling and deleting them, assigning
 * roles, self-service profile and password changes, two-factor settings, backup-code PDF export
 * and app-password handling. Each public method is guarded by permission and license annotations,
 * builds a request object from the incoming DTO or arguments, and hands it to UsersService,
 * UserDataMiningService or ReportingService. Any Throwable raised inside a method's try block
 * reaches the caller wrapped in UserManagementException. Entities become DTOs through the private
 * toDto overloads and toTwoFaInfoDto, which read related data inside gr.read blocks, some of them
 * under a RunAsClosure. Listing has two paths: listUsers queries User entities directly, while
 * getListUsers goes through the data mining service and its own request builder.
 */
package com.company.product.services.security.user.facade;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.userrole.twofa.call.BackupCodePdfExportRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoRequest;
import com.company.product.api.services.userrole.twofa.call.UpdateTwoFaInfoResponse;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.api.services.userrole.user.UserManagement;
import com.company.product.api.services.userrole.user.UserManagementException;
import com.company.product.api.services.userrole.user.call.UserListRequest;
import com.company.product.api.services.userrole.user.dto.ADGroupsUsersDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserPasswordDto;
import com.company.product.api.services.userrole.user.dto.ChangeUserProfileDto;
import com.company.product.api.services.userrole.user.dto.UserBasicInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.api.services.userrole.user.dto.UserPermissionAndStatusDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.ActiveDcAppPasswordUsersRequest;
import com.company.product.services.security.user.core.call.AssignRoleForUsersRequest;
import com.company.product.services.security.user.core.call.AssignTenantRoleForADEntityRequest;
import com.company.product.services.security.user.core.call.ChangeUserPasswordRequest;
import com.company.product.services.security.user.core.call.ChangeUserProfileRequest;
import com.company.product.services.security.user.core.call.CreateLocalUserRequest;
import com.company.product.services.security.user.core.call.DeleteUsersRequest;
import com.company.product.services.security.user.core.call.DisableUsersRequest;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.security.user.core.call.SaveLocalUserRequest;
import com.company.product.services.security.user.core.call.UpdateADUserRequest;
import com.company.product.services.security.user.core.call.UpdateLocalUserRequest;
import com.company.product.services.security.user.mining.UserDataMiningService;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.call.GetUserListResponse;
import com.company.product.services.security.user.mining.dto.UserInfoDto;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(UserManagement.class)
public class UserFacade implements UserManagement {


	@Autowired
	private GenericResolver gr;

	/**
	 * Backs getListUsers; its listUsers call returns the data rows together with a total count.
	 */
	@Autowired
	private UserDataMiningService userDataMiningService;


	/**
	 * Target of almost every write operation here; this class only assembles the request objects
	 * for it.
	 */
	@Autowired
	private UsersService usersService;

	/**
	 * Supplies the logged user's info for the two-factor methods that act on the current user
	 * rather than on a passed id.
	 */
	@Autowired
	private AuthenticationInfoService authenticationInfoService;

	/**
	 * Produces the backup-code report whose PDF output exportBackupCodePdf returns.
	 */
	@Autowired
	private ReportingService reportingService;

	/**
	 * Used only in the entity-based toDto, as a lookup of an AD domain by user name when the user
	 * has no domain attached.
	 */
	@Autowired
	private ADDomainService adDomainService;

	@SuppressWarnings("unchecked")
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({ "PERMISSION_VIEW_USER_MANAGEMENT", "PERMISSION_VIEW_PROFILE" })
	@RunAsMasterTenant
	public UserDto getUser(final Long id) throws UserManagementException {
		// Holders of only PERMISSION_VIEW_PROFILE pass the @Secured check but may read only their
		// own record; anyone else is refused here, before any lookup.
		if (!AuthenticationInfoService.hasPermission("PERMISSION_VIEW_USER_MANAGEMENT") && !AuthenticationService.isCurrentUser(id)) {
			// Thrown before the try block, so it reaches the caller as AccessDeniedException
			// rather than wrapped in UserManagementException.
			throw new AccessDeniedException("Access is denied");
		}
		try {

			// A one-element array lets the lambda passed to gr.read hand its result back, since a
			// local variable captured by a lambda must be effectively final.
			final UserDto[] userDto = new UserDto[1];

			gr.read(() -> {
				final User user = gr.get(User.class, id);
				userDto[0] = toDto(user);
				// Backup codes are copied only here; toDto and toTwoFaInfoDto never set them, so
				// list results never carry them.
				userDto[0].getTwoFaInfo().setBackupCodes(user.getTwoFaInfo().getBackupCodes());
			});

			return userDto[0];

		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public ListResponse<UserBasicInfoDto> listUsers(UserListRequest request)
			throws UserManagementException {
		try {
			// A missing request or filter yields a fresh DataFilter; otherwise the caller's filter
			// is modified in place by the criteria added next.
			DataFilter filter = request != null && request.getFilter() != null ? request.getFilter() : new DataFilter();
			// Deleted users are always excluded from this listing, whatever the caller's filter
			// says.
			filter.getCriteria().add(new DataFilterCriterion().setName(UserFilter.STATUS.toString())
					.setType(DataFilterCriterion.TYPE.NEQ).setValue(User.STATE.DELETED.toString()));
			// System-type users are excluded too, through a NEQ criterion on the group filter
			// field.
			filter.getCriteria().add(new DataFilterCriterion().setName(UserFilter.GROUP.toString())
					.setType(DataFilterCriterion.TYPE.NEQ).setValue(User.TYPE.SYSTEM.toString()));
			// The query runs through runAsMasterNoException; the unchecked cast to T only returns
			// the ListResult to this method.
			ListResult list = new RunAsClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.getList(User.class, FilterUtils.convertCriteria(UserFilter.class, filter));
				}
			}.runAsMasterNoException();
			List<User> users = list.getList();
			List<UserBasicInfoDto> collect = toDtoUsers(users);
			// The total comes from the query result, so it counts the whole filtered set rather
			// than the page, and it is converted to int with intValue.
			return new ListResponse<>(collect, list.getTotalCount().intValue());
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_VIEW_USER_MANAGEMENT")
	public ListResponse<UserBasicInfoDto> getListUsers(UserListRequest request) throws UserManagementException {
		try {
			// isMasterTenant is passed as true for every caller, so createGetUserListRequest
			// always takes the tenant id from the filter's "tenant" criterion and never consults
			// the tenant identifier given as tid.
			GetUserListRequest cri = createGetUserListRequest(request, true, MultitenancyInfoService.getTenantIdentifier());
			GetUserListResponse userInfoListDto = userDataMiningService.listUsers(cri);

			// Each row goes through the UserInfoDto overload of toDto, which also loads the User
			// entity to attach its two-factor info.
			java.util.List<UserBasicInfoDto> collect = userInfoListDto.getData().stream()
					.map(user -> toDto(cri.isMasterTenant(), user)).collect(Collectors.toList());
			return new ListResponse<>(collect, userInfoListDto.getTotal());
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void createLocalUser(UserDto instance) throws UserManagementException {
		try {
			// The duplicate-email check runs before the remote-tenant check, and the DTO id is
			// passed along with the username and email to isEmailUsed.
			if (isEmailExist(instance.getUsername(), instance.getEmail(), instance.getId())){
				// This exception is itself caught by the catch below and wrapped once more in a
				// new UserManagementException.
				throw new UserManagementException(Lang.get("services.user.email.has.been.used"));
			}
			// Check IF remote tenant
			if (MultitenancyInfoService.isRemoteTenant(instance.getTenantUuid())) {
				throw new UserManagementException(Lang.get("services.msp.add.local.user.error", instance.getTenantUuid()));
			}
			// Username and the password-generation flag belong to creation only; fillData sets the
			// fields shared through SaveLocalUserRequest.
			CreateLocalUserRequest request = new CreateLocalUserRequest();
			request.setUsername(instance.getUsername());
			request.setGeneratePassword(instance.isGeneratePassword());
			fillData(instance, request);
			usersService.create(request);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void updateLocalUser(UserDto instance) throws UserManagementException {
		try {
			if (isEmailExist(instance.getUsername(), instance.getEmail(), instance.getId())){
				throw new UserManagementException(Lang.get("services.user.email.has.been.used"));
			}
			// Filled field by field rather than through fillData, so no tenant UUID is sent on
			// update.
			UpdateLocalUserRequest request = new UpdateLocalUserRequest();
			request.setId(instance.getId()).setUsername(instance.getUsername())
					.setName(instance.getName()).setEmail(instance.getEmail())
					.setDescription(instance.getDescription()).setRoleId(instance.getRoleId())
					.setPassword(instance.getPassword());
			// A role change on the caller's own account asks the service to apply permissions; for
			// any other user it only marks the role as changed. Without isRoleChanged neither flag
			// is set.
			if (instance.isRoleChanged()) {
				if (AuthenticationService.isCurrentUser(instance.getId())) {
					request.setApplyPermissions(true);
				} else {
					request.setRoleChanged(true);
				}
			}
			TwoFaInfoDto twoFaInfo = instance.getTwoFaInfo();
			// A missing TwoFaInfoDto is sent as two-factor disabled.
			boolean isTwoFaEnabled = twoFaInfo != null ? twoFaInfo.getEnabled() : false;				
			request.setTwoFaEnabled(isTwoFaEnabled);
			usersService.updateLocalUser(request);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void updateADUser(UserDto instance) throws UserManagementException {
		try {
			// Only description, role and the two-factor flag are taken from the DTO; name, email
			// and password are not passed for AD users.
			TwoFaInfoDto twoFaInfo = instance.getTwoFaInfo();
			boolean isTwoFaEnabled = twoFaInfo != null ? twoFaInfo.getEnabled() : false;			
			// Set description, two-factor flag and role
			UpdateADUserRequest request = new UpdateADUserRequest().setId(instance.getId())
					.setDescription(instance.getDescription())
					.setTwoFaEnabled(isTwoFaEnabled)
					.setRoleId(instance.getRoleId());
			// Same split as in updateLocalUser: applyPermissions for the caller's own account,
			// roleChanged for anyone else.
			if (instance.isRoleChanged()) {
				if (AuthenticationService.isCurrentUser(instance.getId())) {
					request.setApplyPermissions(true);
				} else {
					request.setRoleChanged(true);
				}
			}
			usersService.updateADUser(request);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void disableUsers(Long... ids) throws UserManagementException {
		try {
			// Enable and disable share DisableUsersRequest; only the disable flag picks the
			// direction.
			DisableUsersRequest request = new DisableUsersRequest().setIds(ids).setDisable(true);
			usersService.disableUsers(request);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	/**
	 * Unlike disableUsers, access is decided by allowEnableUser on the named bean, which receives
	 * the authentication and the ids, rather than by a fixed permission.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@PreAuthorize("@UserFacadeSecurityCheckService.allowEnableUser(authentication, #ids)") 
	public void enableUsers(Long... ids) throws UserManagementException {
		try {

			DisableUsersRequest request = new DisableUsersRequest().setIds(ids).setDisable(false);
			usersService.disableUsers(request);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void deleteUsers(Long... ids) throws UserManagementException {
		try {
			// The ids array is forwarded as given.
			usersService.deleteUsers(new DeleteUsersRequest().setIds(ids));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	/**
	 * Requires both the manage permission and the advanced users and roles license property set to
	 * true.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_ADVANCED_USERS_ROLES, value = true)
	public void assignRoleForUsers(Long roleId, Long... ids) throws UserManagementException {
		try {
			usersService.assignRoleForUsers(new AssignRoleForUsersRequest().setIds(ids).setRoleId(roleId));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public boolean isUsernameExist(String username, String oldUsername) throws UserManagementException {
		try {
			return usersService.isUsernameUsed(username, oldUsername);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	/**
	 * Also called by createLocalUser and updateLocalUser; those are plain calls on this object, so
	 * with Spring's default proxy-based interception these annotations apply only to callers
	 * coming through the proxy.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
	public boolean isEmailExist(String username, String email, Long userId) throws UserManagementException {
		try {
			return usersService.isEmailUsed(username, email, userId);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PROFILE")
	public void changeLocalUserProfile(ChangeUserProfileDto dto) throws UserManagementException {
		try {
			// Only id, name and email are passed; other profile fields are untouched by this
			// request.
			usersService.changeLocalUserProfile(new ChangeUserProfileRequest().setId(dto.getId())
					.setName(dto.getName()).setEmail(dto.getEmail()));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_PASSWORD")
	public void changeLocalUserPassword(ChangeUserPasswordDto dto) throws UserManagementException {
		try {
			// The current password travels with the new one in the same request.
			usersService.changeLocalUserPassword(new ChangeUserPasswordRequest().setId(dto.getId())
					.setCurrentPassword(dto.getCurrentPassword()).setNewPassword(dto.getNewPassword()));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	@Licensed(property = LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, value = true)
	public void assignTenantRoleForADGroupsOrUsers(ADGroupsUsersDto instance) throws UserManagementException {
		try {

			// Same remote-tenant refusal and message as createLocalUser.
			if (MultitenancyInfoService.isRemoteTenant(instance.getTenantUuid())) {
				throw new UserManagementException(Lang.get("services.msp.add.local.user.error", instance.getTenantUuid()));
			}

			// The AD group ids from the DTO are passed with the tenant UUID and role id in one
			// request.
			AssignTenantRoleForADEntityRequest request = new AssignTenantRoleForADEntityRequest();
			request.setTenantUuid(instance.getTenantUuid())
					.setRoleId(instance.getRoleId())
					.setAdGroupIds(instance.getAdGroupIds());
			usersService.assignTenantRoleForADGroupsOrUsers(request);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	public UserPermissionAndStatusDto getPermissionAndStatusUser(Long id) throws UserManagementException {
		// Runs before the try block, so a validation failure reaches the caller without the
		// UserManagementException wrapper.
		ValidationUtils.assertNullOrValidId(id, "common.error.valid.id", "id");
		try {
			// The inactive flag decides whether the permission check below runs at all.
			Boolean isInactive = usersService.isUserInactive(id);
			UserPermissionAndStatusDto checkResponse = new UserPermissionAndStatusDto().setDeActive(isInactive);
			// if user is active then check permission is change or not
			if (!isInactive) {
				boolean isPermissionChange = usersService.isPermissionChanged(id);
				checkResponse.setPermissionChange(isPermissionChange);
			}
			// For an inactive user the response carries only the deActive flag; permissionChange
			// is left at its default.
			return checkResponse;
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	public boolean checkForcedLogoutBeforeAndReset(Long id) throws UserManagementException {
		try {
			return usersService.checkForcedLogoutBeforeAndReset(id);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
	@Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
	@RunAsMasterTenant
	public UpdateTwoFaInfoResponse updateTwoFaInfo(UpdateTwoFaInfoRequest request)
			throws UserManagementException {
		try {
			// The config is updated first and the logged user's info read afterwards, so the
			// returned permissions are those seen after the update.
			usersService.updateTwoFaConfig(request);
			UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
			UpdateTwoFaInfoResponse response = new UpdateTwoFaInfoResponse();
			// The response carries only the permissions.
			response.setPermissions(ui.getPermissions());
			return response;
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}	
	}

	@RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)		
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
	@Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
	public File exportBackupCodePdf(BackupCodePdfExportRequest request) throws UserManagementException {
		// Declared outside the try so the finally block can reach it; it stays null if report
		// creation throws.
		GeneratedReport report = null;
		try {
			CreateUserAuthenticationBackupCodeReportResponse response = reportingService.createUserAuthenticationBackupCodesRunReport(
					new CreateUserAuthenticationBackupCodeReportRequest(request.getUserId(),request.getSecretKey(),request.getQrCode(),request.getBackupCodes()));
			report = response.getReport();
			// Only the PDF output is returned to the caller.
			return report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF);
		} catch (Throwable t) {
			throw new UserManagementException(t);
		} finally {
			// The HTML output is deleted whether the PDF lookup succeeded or not; the returned PDF
			// file is left in place.
			deleteHtmlFile(report);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	@Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
	public void enableTwoFa(Boolean enable, Long... idList) throws UserManagementException {
		try {
			// An empty id list is rejected inside the try, so that failure also arrives wrapped in
			// UserManagementException.
			ValidationUtils.assertNotEmpty(idList, "common.error.empty.value", "ids");
			// The boxed enable flag is passed through unchanged together with the ids.
			usersService.enableTwoFa(new EnableTwoFaRequest(idList,enable));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	@Licensed(property = LicensingConstants.PROPERTY.TWO_FACTOR_CAN_ENABLE, value = true)
	public void updateTwoFaVerifyMethod(Long id,ApiConstants.TWO_FA_METHOD_TYPE verifyMethod) throws UserManagementException {
		try {
			// The API enum is mapped to TwoFaInfo.TWO_FA_METHOD_TYPE with convertTo before the
			// service call.
			usersService.updateTwoFaVerifyMethod(id,convertTo(TwoFaInfo.TWO_FA_METHOD_TYPE.class, verifyMethod));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
	public boolean isTwoFaAlreadyApplied() throws UserManagementException {
		try {
			return usersService.isTwoFaAlreadyApplied();
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}
	
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
	public TwoFaInfoDto resetTwoFaConfig() throws UserManagementException {
		try {
			// Acts only on the logged user; the caller supplies no id.
			UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
			// The service returns a User, which toTwoFaInfoDto converts without backup codes.
			return toTwoFaInfoDto(usersService.resetTwoFaConfig(ui.getId()));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS", "PERMISSION_USE_2FA_DURING_LOGIN"})
	public HashMap<String, String> getPairingKey() throws UserManagementException {
		try {
			UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
			HashMap<String, String> pairingKey = new HashMap<>();
			// When two-factor is off for the current user an empty map is returned and the service
			// is never called.
			if (!ui.isTwoFaEnabled()) {
				return pairingKey;
			}
			return usersService.getPairingKey(ui.getId());
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}
	}

	/**
	 * Builds the data mining list request from the UI list request.
	 */
	private GetUserListRequest createGetUserListRequest(UserListRequest request, boolean isMasterTenant, String tid) {
		GetUserListRequest getUserListRequest = new GetUserListRequest();
		// Unlike listUsers, this dereferences the request and its filter directly, so both must be
		// non-null; a null here fails and is wrapped by getListUsers.
		List<DataFilterCriterion> criterionList = request.getFilter().getCriteria();
		getUserListRequest.setMasterTenant(isMasterTenant);
		if (isMasterTenant) {
			// In master-tenant mode the tenant id is the value of the first criterion named
			// "tenant"; with no such criterion tid stays unset.
			Optional<DataFilterCriterion> tenant = criterionList.stream().filter(c -> c.getName().equals("tenant")).findFirst();
			tenant.ifPresent(dataFilterCriterion -> getUserListRequest.setTid(dataFilterCriterion.getValue()));
		} else {
			getUserListRequest.setTid(tid);
		}
		// Name, username, email, role ids and the "all" value are read by criterion name through
		// the request's typed getters.
		getUserListRequest.setName(request.getStringValue("name"))
				.setUsername(request.getStringValue("username"))
				.setEmail(request.getStringValue("email"))
				.setRoldIds(request.getListLongValue("role"))
				.setAll(request.getStringValue("all"));
		// For example a group value "0" sets localUser, "12" sets groupId 12, and a non-numeric
		// value throws NumberFormatException.
		Optional<DataFilterCriterion> group = criterionList.stream().filter(c -> c.getName().equals("group")).findFirst();
		if (group.isPresent()) {
			// group id 0 stands for local users
			if(Long.parseLong(group.get().getValue()) == 0L)
				getUserListRequest.setLocalUser(true);
			else 
				getUserListRequest.setGroupId(Long.parseLong(group.get().getValue()));
		}
		// Each status integer equal to ENABLED's ordinal maps to ENABLED and every other value to
		// DISABLED, so [ENABLED.ordinal(), 5] becomes [ENABLED, DISABLED].
		Optional<DataFilterCriterion> state = criterionList.stream().filter(c -> c.getName().equals("status")).findFirst();
		// if state criteria is present then only add state in request
		state.ifPresent(dataFilterCriterion -> getUserListRequest.setStates(request.getListIntegerValue("status")
				.stream().map(s -> s == User.STATE.ENABLED.ordinal() ? User.STATE.ENABLED : User.STATE.DISABLED).collect(Collectors.toList())));
		// A null sortAsc sorts descending, since only Boolean.TRUE sets ascending; start and count
		// are copied for paging.
		getUserListRequest.setSortAsc(Boolean.TRUE.equals(request.getFilter().getSortAsc()))
				.setSortColumnName(request.getFilter().getSort())
				.setStart(request.getFilter().getStart())
				.setCount(request.getFilter().getCount());
		return getUserListRequest;
	}

	/**
	 * Sets the fields common to SaveLocalUserRequest; createLocalUser sets username and password
	 * generation itself before calling this.
	 */
	private void fillData(UserDto instance, SaveLocalUserRequest request) {
		request.setName(instance.getName())
				.setPassword(instance.getPassword())
				.setEmail(instance.getEmail())
				.setDescription(instance.getDescription())
				.setRoleId(instance.getRoleId())
				.setTenantUuid(instance.getTenantUuid());
	}

	/**
	 * Null or empty input gives an empty list from Collections.emptyList; otherwise the
	 * master-tenant flag is read once and reused for every user.
	 */
	private List<UserBasicInfoDto> toDtoUsers(List<User> list) {
		if (list == null || list.isEmpty()) {
			return Collections.emptyList();
		}
		Boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
		List<UserBasicInfoDto> dtoList = new ArrayList<>(list.size());
		for (User user : list) {
			dtoList.add(toDto(isMasterTenant, user));	
		}
		return dtoList;
	}

	/**
	 * Builds the full DTO for getUser, which calls it inside gr.read.
	 */
	private UserDto toDto(User user) {
		// A null administrator flag becomes false through Boolean.TRUE.equals.
		UserDto dto = new UserDto()
				.setId(user.getId())
				.setUsername(user.getName())
				.setAdministrator(Boolean.TRUE.equals(user.getAdministrator()))
				.setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getType()))
				.setName(user.getFullName())
				.setDescription(user.getDescription())
				.setEmail(user.getEmail());
		if (user.getRole() != null) {
			Role role = user.getRole();
			dto.setRoleId(role.getId())
					.setRoleName(role.getName())
					.setRoleType(convertTo(ApiConstants.ROLE_TYPE.class, role.getType()));
		}
		// tenantDisabled is the negation of the tenant's enabled state. A user without a tenant
		// gets the current tenant identifier as its UUID and no tenant id, name or remote flag.
		if (user.getTenant() != null) {
			Tenant tenant = user.getTenant();
			dto.setTenantUuid(tenant.getUuid()).setTenantId(tenant.getId())
			.setTenantDisabled(!tenant.getStateInfo().getEnabled()).setTenantName(tenant.getName())
			.setRemoteTenantUser(tenant.isRemoteTenant());
		} else {
			dto.setTenantUuid(MultitenancyInfoService.getTenantIdentifier());
		}

		// Two-factor info is always set here, so user.getTwoFaInfo() must be non-null for this
		// conversion to succeed.
		dto.setTwoFaInfo(toTwoFaInfoDto(user));
		return dto;
	}

	/**
	 * Converts a data mining row. The display name falls back to the username when the name is
	 * blank; for example name "  " with username "admin" gives "admin".
	 */
	private UserBasicInfoDto toDto(boolean masterTenant, UserInfoDto user){
		UserBasicInfoDto userBasicInfoDto =new UserBasicInfoDto()
				.setId(user.getId())
				.setAdministrator(user.isAdministrator())
				.setName((StringUtils.isBlank(user.getName()))?user.getUsername() : user.getName())
				.setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getUserType()))
				.setDisabled(User.STATE.DISABLED == user.getState())
				.setRoleId(user.getRoleId())
				.setRoleName(UserRoleUtils.getRoleName(user.getRoleName(), masterTenant, user.getRoleTenantType(), user.getRoleTenantName()))
				.setAdGroupName(user.getAdGroupName())
				.setGroupDisabled(ADGroup.STATE.DISABLED == user.getAdGroupState())
				.setTenantUuid(user.getTenantUuid()).setTenantId(user.getTenantId())
				.setTenantName(user.getTenantName());
		// The row has no two-factor data, so the User entity is loaded by id inside gr.read under
		// runAsSystem. Any exception in that block is caught and ignored, leaving twoFaInfo unset
		// while the rest of the DTO is still returned.
		try{
			new RunAsClosure() {
				@SuppressWarnings("unchecked")
				public <T> T execute() throws Exception {
					gr.read(() -> {
						User localUser = gr.get(User.class, user.getId());
						userBasicInfoDto.setTwoFaInfo(toTwoFaInfoDto(localUser));
					});
					// Returns null because the closure is used only for its effect on the DTO.
					return null;
				}	
			}.runAsSystem("0");
		}catch(Exception e){}
		return userBasicInfoDto;
	}

	/**
	 * Converts an entity for listUsers. Unlike the UserInfoDto overload, the name is the raw user
	 * name, and role, AD group, tenant and domain details are read through the entity's
	 * references.
	 */
	private UserBasicInfoDto toDto(boolean masterTenant, User user) {
		UserBasicInfoDto userBasicInfoDto =new UserBasicInfoDto()
				.setId(user.getId())
				.setAdministrator(user.getAdministrator())
				.setName(user.getName())
				.setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getType()));
		try{
			// All reference reads happen in one gr.read under runAsSystem, each related entity
			// passed through gr.reattach first. An exception anywhere in the block is caught and
			// ignored, so the fields after the failing step stay unset.
			new RunAsClosure() {
				@SuppressWarnings("unchecked")
				public <T> T execute() throws Exception {
					gr.read(() -> {
						if(user.getRole()!=null) {
							Role role = gr.reattach(user.getRole());
							userBasicInfoDto.setRoleId(role.getId())
							.setRoleName(UserRoleUtils.getRoleName(role.getName(), masterTenant, role.getTenantType(), role.getTenant()!= null?role.getTenant().getName():null))
							.setRoleType(convertTo(ApiConstants.ROLE_TYPE.class, role.getType()))
							.setRoleDisabledByUnsupportedLicense(role.getDisabledByUnsupportedLicense())
							.setRoleActiveDirectConnect(role.isActiveDirectConnect());
						}else {
							// Without a role the license flag is set to false explicitly, so the
							// disabled computation below sees a definite value.
							userBasicInfoDto.setRoleDisabledByUnsupportedLicense(false);
						}

						if(user.getAdGroup()!=null) {
							ADGroup adGroup = gr.reattach(user.getAdGroup());
							userBasicInfoDto.setAdGroupName(adGroup.getDescriptiveName())
							.setGroupDisabled(ADGroup.STATE.DISABLED == adGroup.getState());
						}
						if(user.getTenant()!=null) {
							Tenant tenant = gr.reattach(user.getTenant());
							userBasicInfoDto.setTenantUuid(tenant.getUuid()).setTenantId(tenant.getId())
							.setTenantName(tenant.getName()).setRemoteTenantUser(tenant.isRemoteTenant());
						}
						// The user is loaded again by id for its two-factor info instead of
						// reading it from the passed entity.
						User localUser = gr.get(User.class, user.getId());
						userBasicInfoDto.setTwoFaInfo(toTwoFaInfoDto(localUser));
						userBasicInfoDto.setInActiveDomain(user.getInActiveDomain());
						// For a user in an active domain, the domain is the attached one when
						// present, otherwise looked up by user name; when neither yields a domain
						// the domain fields stay unset.
						if(user.getInActiveDomain()) {
							ADDomain domain = (user.getAdDomain() != null) ? 
									gr.reattach(user.getAdDomain()) : adDomainService.getActiveDomainByUserName(user.getName());
									if(domain != null) {
										userBasicInfoDto.setDomainId(domain.getId())
										.setDomainName(domain.getDomainName());
										// A disabled domain marks the group disabled only when the
										// AD group has not already done so; a true value is never
										// reset to false here.
										if(userBasicInfoDto.isGroupDisabled() != true) {
											userBasicInfoDto.setGroupDisabled(ADDomain.STATE.DISABLED == domain.getState());
										}
									}
						}
					});
					return null;
				}	
			}.runAsSystem("0");
		}catch(Exception e){}
		// A user shows as disabled when its own state is DISABLED, its role is disabled by
		// license, or its AD group or domain is disabled; for example an enabled user in a
		// disabled AD group is shown disabled.
		userBasicInfoDto.setDisabled(User.STATE.DISABLED == user.getState() || userBasicInfoDto.isRoleDisabledByUnsupportedLicense() || userBasicInfoDto.isGroupDisabled());
		userBasicInfoDto.setActiveDcAppPassword(user.getActiveDcAppPassword());
		return userBasicInfoDto;
	}

	/**
	 * Maps identity fields and two-factor state but never backup codes, which getUser adds
	 * separately. The user's twoFaInfo is read directly, so it must be non-null.
	 */
	private TwoFaInfoDto toTwoFaInfoDto(User user){
		TwoFaInfo twoFaInfo = user.getTwoFaInfo();
		return new TwoFaInfoDto()
				.setId(user.getId())
				.setName(user.getName())
				.setUserType(convertTo(ApiConstants.USER_TYPE.class, user.getType()))
				.setEmail(user.getEmail())
				.setAlternativeEmail(user.getAlternativeEmail())
				.setEnabled(twoFaInfo.isEnabled())
				.setConfigured(twoFaInfo.isTwoFaConfigured())
				.setMethodType(convertTo(ApiConstants.TWO_FA_METHOD_TYPE.class, twoFaInfo.getMethodType()))
				.setEmailStatus(convertTo(ApiConstants.TWO_FA_EMAIL_STATUS.class, twoFaInfo.getEmailStatus()));
	}

	/**
	 * Tolerates both a null report, left by a failed export, and a report without HTML output;
	 * FileUtils.deleteQuietly suppresses any failure while deleting.
	 */
	private void deleteHtmlFile(GeneratedReport report) {
		if (report != null) {
			File file = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
			if (file != null) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	/**
	 * The three app-password methods all build ActiveDcAppPasswordUsersRequest from the ids and
	 * differ only in the service call.
	 */
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void generateActiveDcAppPassword(Long... ids) throws UserManagementException {
		try {
			usersService.generateActiveDcAppPassword(new ActiveDcAppPasswordUsersRequest().setIds(ids));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}	
	}

	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public void deleteActiveDcAppPassword(Long... ids) throws UserManagementException {
		try {
			usersService.deleteActiveDcAppPassword(new ActiveDcAppPasswordUsersRequest().setIds(ids));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}	
	}

	@RemotingApiMethod(isMasterTenantAllowed = true, killFile = true)
	@Secured("PERMISSION_MANAGE_USER_MANAGEMENT")
	public File downloadActiveDcAppPassword(Long... ids) throws UserManagementException {
		try {
			// Returns the file produced by the service unchanged.
			return usersService.downloadActiveDcAppPassword(new ActiveDcAppPasswordUsersRequest().setIds(ids));
		} catch (Throwable t) {
			throw new UserManagementException(t);
		}	
	}
}
