/*
 * Exposes the authentication operations as a remoting API, handing each call to
 * AuthenticationService and turning its results into DTOs for the client. Password login,
 * two-factor login and both credential reset steps read the caller identifier and address from
 * CallContext, run the service operation, and only then ask canRequest for that caller's retry
 * figures, so the figures are read after the attempt. Password login also decides whether the
 * client must next set up or enter a second factor, and sets the remember-me cookie through
 * RememberMeUtils. Failures inside each try block come back as AuthenticationManagementException,
 * while argument checks run before those blocks.
 */
package com.company.product.services.authentication.facade;

import com.company.product.api.services.authentication.AuthenticationManagement;
import com.company.product.api.services.authentication.AuthenticationManagementException;
import com.company.product.api.services.authentication.call.LoginTwoFaRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupResponse;
import com.company.product.api.services.authentication.dto.AuthProposeLoginResponseDto;
import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.api.services.authentication.dto.ConfigureDefaultCredentialsDto;
import com.company.product.api.services.authentication.dto.FinishUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.InitiateUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.LoginResponseDto;
import com.company.product.api.services.authentication.dto.UserDto;
import com.company.product.api.services.authentication.dto.UserInfoDto;
import com.company.product.api.services.userrole.twofa.dto.TwoFaInfoDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CheckUniquenessRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.utils.RememberMeUtils;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Facade  service for authentication functionalities
 */
@Service
@RemotingApiAction(AuthenticationManagement.class)
public class AuthFacade implements AuthenticationManagement {
	@Autowired
	@Qualifier("AlerterEvent")
	protected Alerter alerter;

	/**
	 * Performs every authentication operation this class offers; the facade itself only builds
	 * requests and maps results.
	 */
	@Autowired
	private AuthenticationService authenticationService;

	/**
	 * Converts User and user-info objects, including their two-factor details, into the DTOs
	 * returned to the client.
	 */
	@Autowired
	private AuthDtoHelperService authDtoHelperService;

	/**
	 * Supplies the fallback contact address that getLoggedUserContactEmails returns for a
	 * master-tenant user with no primary email.
	 */
	@Autowired
	private MessageNotificationSettingsResolver messageNotificationSettingsResolver;

	/**
	 * Consulted by canAutoLogout to find recovery sessions tied to the current HTTP session.
	 */
	@Autowired
	private ItemRecoveryService itemRecoveryService;

	/**
	 * Asks the service for one proposed name per user type, ADMIN and then GUEST, and returns both
	 * in a single DTO.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USERS")
	public AuthProposeLoginResponseDto proposeUserLogin() throws AuthenticationManagementException {
		try {
			String adminName = authenticationService.proposeUserName(User.TYPE.ADMIN);
			String guestName = authenticationService.proposeUserName(User.TYPE.GUEST);

			return new AuthProposeLoginResponseDto()
				.setAdmin(adminName)
				.setGuest(guestName);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Builds a LOGIN-type uniqueness request from the user id and the login and returns the
	 * service's boolean verdict unchanged.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USERS")
	public boolean checkUserLoginUniqueness(@N Long userId, String login)
		throws AuthenticationManagementException
	{
		// Sits outside the try block, so an empty login fails with the validation error itself
		// rather than one wrapped in AuthenticationManagementException.
		ValidationUtils.assertNotEmpty(login, "common.error.empty.value", "login");

		try {
			CheckUniquenessRequest request = new CheckUniquenessRequest()
				.setType(CheckUniquenessRequest.TYPE.LOGIN)
				.setUserId(userId)
				.setValue(login);

			return authenticationService.checkUniqueness(request);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Same flow as the login check, but the request type is EMAIL and the value is the email
	 * address.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_MANAGE_USERS")
	public boolean checkUserEmailUniqueness(@N Long userId, String email)
		throws AuthenticationManagementException
	{
		ValidationUtils.assertNotEmpty(email, "common.error.empty.value", "email");

		try {
			CheckUniquenessRequest request = new CheckUniquenessRequest()
				.setType(CheckUniquenessRequest.TYPE.EMAIL)
				.setUserId(userId)
				.setValue(email);

			return authenticationService.checkUniqueness(request);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	public boolean canAccessUsersRolePage() throws AuthenticationManagementException {
		try {
			return authenticationService.canAccessUsersRolePage();
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Runs a password login and turns the service result into the client's next step: plain
	 * success, two-factor login, or two-factor setup.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	public LoginResponseDto login(@N String username, @N String password, @N Boolean rememberMe)
		throws AuthenticationManagementException
	{
		try {
			// The source host is the hostname resolved from the caller address; when that lookup
			// gives null, firstNonNull falls back to the raw address.
			CallMetadata cm = CallContext.getCallMetadata();

			// proxy Login call
			LoginRequest request = new LoginRequest()
				.setCallerIdentifier(cm.getCallIdentifier())
				.setUsername(username).setPassword(password)
				.setSourceHost(ObjectUtils.firstNonNull(NetUtils.getHostname(cm.getCallerAddress()), cm.getCallerAddress()));

			LoginResponse response = authenticationService.login(request);

			// The converted result is only a starting value; the two-factor block below may
			// replace it before it is returned.
			LoginResponseDto.RESULT loginResult = DtoHelperService.convertTo(LoginResponseDto.RESULT.class, response.getResult());

			// proxy login call result into number of permitted retries
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, cm.getCallIdentifier());
			// The logged user is read after the login call and feeds both the two-factor decision
			// and the remember-me check.
			User user = authenticationService.getLoggedUser();
			UserInfoDto userInfoDto = response.getUserInfo() == null ? null:authDtoHelperService.toDto(response.getUserInfo());

			// Only an OK result for a user with two-factor info reaches this block. Enabled and
			// configured gives REQUEST_LOGIN_TWO_FA, enabled but not configured gives
			// REQUEST_SETUP_TWO_FA, and a disabled or null flag keeps the converted result.
			if(response.getResult() == LoginResponse.RESULT.OK && user.getTwoFaInfo() != null) {
				TwoFaInfo twoFaInfo = user.getTwoFaInfo();
				if (Boolean.TRUE.equals(twoFaInfo.isEnabled())) {
					if (twoFaInfo.isTwoFaConfigured()) {
						loginResult = LoginResponseDto.RESULT.REQUEST_LOGIN_TWO_FA;
					}
					else {
						loginResult = LoginResponseDto.RESULT.REQUEST_SETUP_TWO_FA;
					}
				}
				// The two-factor DTO is built even when two-factor is disabled. Skipping is
				// allowed only when user info exists and permits it, and the DTO is attached only
				// if there is a user-info DTO.
				TwoFaInfoDto twoFaInfoDto = authDtoHelperService.toTwoFaInfoDto(user);
				twoFaInfoDto.setCanSkipTwoFaConfiguration(response.getUserInfo() != null && response.getUserInfo().isCanSkipTwoFaConfiguration());
				if(userInfoDto != null) {
					userInfoDto.setTwoFaInfo(twoFaInfoDto);
				}
			}

			// A null rememberMe counts as false. The cookie is set only after a successful login
			// by a user without two-factor enabled, so two-factor users get no cookie at this
			// step.
			if (Boolean.TRUE.equals(rememberMe) && response.isSuccess()) {
				if (!user.isTwoFaEnabled()) {
					RememberMeUtils.setCookie((WrappedHttpResponse) cm.getResponse(), user);
				}
			}

			// Retry figures map one to one: failed attempts, whether another try is possible, and
			// seconds left as waitTimeLeft.
			return new LoginResponseDto()
				.setReason(response.getReason())
				.setResult(loginResult)
				.setProductConfigured(response.getProductConfigured())
				.setFirstTime(response.getFirstTime())
				.setUserInfo(userInfoDto)
				.setCanTry(new CanTryResponseDto()
					.setFailedAttempts(canTryResponse.getFailedAttempts())
					.setIsPossible(canTryResponse.isPossible())
					.setWaitTimeLeft(canTryResponse.getSecondsLeft())
				);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public boolean isLogged() throws AuthenticationManagementException {
		try {
			return authenticationService.isLogged();
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Returns null rather than failing when the service reports no logged user.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS","PERMISSION_USE_2FA_DURING_LOGIN"})
	public UserDto getLoggedUser() throws AuthenticationManagementException {
		try {
			User user = authenticationService.getLoggedUser();
			return user == null ? null:authDtoHelperService.toDto(user);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Resolves one contact address. For example, a user with a primary email gets that email; one
	 * without it gets null on an ordinary tenant or the default notification address on the master
	 * tenant.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	public String getLoggedUserContactEmails() throws AuthenticationManagementException {
		try {
			User user = authenticationService.getLoggedUser();
			if (user == null) {
				return null;
			}

			// An empty string counts as no email, so it falls through to the tenant check.
			if(user.getEmail() != null && !user.getEmail().isEmpty()){ // if current user has primary email, use it.
				return user.getEmail();
			} else if (!MultitenancyInfoService.isMasterTenant()) { // if current user has no primary email and not master tenant, return null
				return null;
			}

			// if master tenant and current user has no primary email, use the default notification address.
			return messageNotificationSettingsResolver.getDefaultAddress();
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * The service logout runs first; the cookie is then cleared on the current response, and a
	 * logout failure skips the cookie removal.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	public void logoutCurrentUser() throws AuthenticationManagementException {
		try {
			authenticationService.logout();
			RememberMeUtils.removeCookie((WrappedHttpResponse) CallContext.getCallMetadata().getResponse());
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Only a non-null request and a non-empty username are checked here; the password goes to the
	 * service unchecked.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public void configureDefaultCredentials(ConfigureDefaultCredentialsDto request)
		throws AuthenticationManagementException
	{
		ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
		ValidationUtils.assertNotEmpty(request.getUsername(), "common.error.empty.value", "request");

		try {
			authenticationService.configureDefaultCredentials(request.getUsername(), request.getPassword());
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Starts a credential reset for the account matched by the search string and reports the
	 * remaining reset-start tries.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public InitiateUserCredentialsResetResponseDto initiateUserCredentialsReset(String searchString,
																				boolean preferFile)
		throws AuthenticationManagementException
	{
		ValidationUtils.assertNotEmpty(searchString, "common.error.empty.value", "searchString");

		try {
			CallMetadata cm = CallContext.getCallMetadata();

			InitiateUserCredentialsResetRequest request = new InitiateUserCredentialsResetRequest()
				.setCallerIdentifier(cm.getCallIdentifier())
				.setResetType(preferFile ? InitiateUserCredentialsResetRequest.RESET_TYPE.FILE_ONLY:InitiateUserCredentialsResetRequest.RESET_TYPE.EMAIL_THEN_FILE)
				.setSearchString(searchString);

			InitiateUserCredentialsResetResponse response = authenticationService.initiateUserCredentialsReset(request);

			// proxy result to number of permitted retries
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.RESET_START, cm.getCallIdentifier());

			return new InitiateUserCredentialsResetResponseDto()
				.setReason(response.getReason())
				.setResult(DtoHelperService.convertTo(InitiateUserCredentialsResetResponseDto.START_RESULT.class, response.getResult()))
				.setCanDoLocal(response.getCanDoLocal())
				.setCanTry(new CanTryResponseDto()
					.setFailedAttempts(canTryResponse.getFailedAttempts())
					.setIsPossible(canTryResponse.isPossible())
					.setWaitTimeLeft(canTryResponse.getSecondsLeft())
				);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Completes a reset with the token the caller supplies, returning the affected username, the
	 * result, and the retry figures counted under RESET_FINISH.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public FinishUserCredentialsResetResponseDto resetUserCredentials(String token)
		throws AuthenticationManagementException
	{
		ValidationUtils.assertNotEmpty(token, "common.error.empty.value", "token");

		try {
			CallMetadata cm = CallContext.getCallMetadata();

			FinishUserCredentialsResetRequest request = new FinishUserCredentialsResetRequest()
				.setCallerIdentifier(cm.getCallIdentifier())
				.setToken(token);

			FinishUserCredentialsResetResponse response = authenticationService.finishUserCredentialsReset(request);

			// proxy result to number of permitted retries
			CanTryResponse canTryResponse = authenticationService
				.canRequest(AuthenticationService.REQUEST_TYPE.RESET_FINISH, cm.getCallIdentifier());

			return new FinishUserCredentialsResetResponseDto()
				.setUsername(response.getUsername())
				.setReason(response.getReason())
				.setResult(DtoHelperService.convertTo(FinishUserCredentialsResetResponseDto.FINISH_RESULT.class, response.getResult()))
				.setCanTry(new CanTryResponseDto()
					.setFailedAttempts(canTryResponse.getFailedAttempts())
					.setIsPossible(canTryResponse.isPossible())
					.setWaitTimeLeft(canTryResponse.getSecondsLeft())
				);
		} catch (Exception e) {
			throw new AuthenticationManagementException(e);
		}
	}

	/**
	 * Returns false while the current HTTP session has active recovery sessions. It has no try
	 * block, so failures, including having no bound request, reach the caller unwrapped.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured("PERMISSION_RUN_BASIC_USER_OPERATIONS")
	public boolean canAutoLogout() throws AuthenticationManagementException {
		return !itemRecoveryService.hasActiveRecoverySessions(RequestContextHolder.currentRequestAttributes().getSessionId());
	}

	/**
	 * Passes false as the second argument, as sendKeyCodeToVerifyEmail does; sendKeyCodeToLogin
	 * passes true. Catching Throwable also wraps Errors.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS"})
	public void sendKeyCodeToEmail(String email) throws AuthenticationManagementException {
		try {
			authenticationService.sendRandomKeyCodeToEmail(email, false);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

    /**
     * Maps the service's boolean check of the key code against the secret key to OK or FAILED.
     */
    @Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS","PERMISSION_USE_2FA_DURING_LOGIN"})
	public VerifyTwoFaTotpSetupResponse verifyTwoFaTotpSetup(VerifyTwoFaTotpSetupRequest request)
			throws AuthenticationManagementException
	{
		try {
			boolean success = authenticationService.verifyTwoFaTotpSetup(request.getKeyCode(), request.getSecretKey());
			return new VerifyTwoFaTotpSetupResponse()
					.setResult(success ? VerifyTwoFaTotpSetupResponse.RESULT.OK : VerifyTwoFaTotpSetupResponse.RESULT.FAILED);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	/**
	 * Completes a login with a second-factor key code. Unlike password login, the converted result
	 * is not adjusted afterwards.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({"PERMISSION_USE_2FA_DURING_LOGIN"})
	public LoginResponseDto loginTwoFa(LoginTwoFaRequest request) throws AuthenticationManagementException {
		try {
			CallMetadata cm = CallContext.getCallMetadata();

			// proxy Login call
			LoginWithTwoFaRequest serviceRequest = new LoginWithTwoFaRequest()
					.setKeyCode(request.getKeyCode())
					.setCallerIdentifier(cm.getCallIdentifier())
					.setSourceHost(ObjectUtils.firstNonNull(NetUtils.getHostname(cm.getCallerAddress()),
							cm.getCallerAddress()));

			LoginResponse response = authenticationService.loginWithTwoFa(serviceRequest);

			// proxy login call result into number of permitted retries
			CanTryResponse canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA,
					cm.getCallIdentifier());

			return new LoginResponseDto()
					.setReason(response.getReason())
					.setResult(DtoHelperService.convertTo(LoginResponseDto.RESULT.class, response.getResult()))
					.setProductConfigured(response.getProductConfigured())
					.setFirstTime(response.getFirstTime())
					.setUserInfo(response.getUserInfo() == null ? null :
							authDtoHelperService.toDto(response.getUserInfo()))
					.setCanTry(new CanTryResponseDto()
							.setIsPossible2fa(canTryResponse.isPossible())
							.setFailedAttempts2fa(canTryResponse.getFailedAttempts())
							.setWaitTimeLeft2fa(canTryResponse.getSecondsLeft())
					);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}


	/**
	 * Returns the map produced by TwofaUtils as it is, with no changes here.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS","PERMISSION_USE_2FA_DURING_LOGIN"})
	public HashMap<String, String> getQRCode(String email, String name)
			throws AuthenticationManagementException
	{
		try {
			return TwofaUtils.generateQrCode(email, name);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	/**
	 * An invalid pass code returns false without marking anything. A valid one marks the email
	 * verified for the logged user, as primary or not according to isPrimaryEmail.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	@Secured({"PERMISSION_RUN_BASIC_USER_OPERATIONS","PERMISSION_USE_2FA_DURING_LOGIN"})
	public boolean verifyEmailByPassCode(String email, String passCode, boolean isPrimaryEmail)
			throws AuthenticationManagementException
	{
		try {
			if (!authenticationService.isPassCodeValid(email, passCode)) {
				return false;
			}
			authenticationService.markEmailVerifiedForLoggedUser(isPrimaryEmail, email);
			return true;
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}



	/**
	 * Same service call as sendKeyCodeToEmail, but with the second argument true.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({"PERMISSION_USE_2FA_DURING_LOGIN"})
	public void sendKeyCodeToLogin(String email) throws AuthenticationManagementException {
		try {
			authenticationService.sendRandomKeyCodeToEmail(email, true);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({"PERMISSION_USE_2FA_DURING_LOGIN"})
	public void sendKeyCodeToVerifyEmail(String email) throws AuthenticationManagementException {
		try {
			authenticationService.sendRandomKeyCodeToEmail(email, false);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

	/**
	 * Finishes login for the already logged user without a second factor. No retry figures are
	 * set, so canTry stays unset in this response.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
	@Secured({"PERMISSION_USE_2FA_DURING_LOGIN"})
	public LoginResponseDto loginWithoutTwoFa() throws AuthenticationManagementException {
		LoginResponseDto.RESULT loginResult = null;
		try {
			User user = authenticationService.getLoggedUser();
			LoginResponse response = authenticationService.loginWithoutTwoFa(user);
			// Absent user info gives a null user-info DTO rather than a conversion failure.
			UserInfoDto userInfoDto = response.getUserInfo() == null ? null:authDtoHelperService.toDto(response.getUserInfo());
			loginResult = DtoHelperService.convertTo(LoginResponseDto.RESULT.class, response.getResult());


			return new LoginResponseDto()
					.setReason(response.getReason())
					.setResult(loginResult)
					.setProductConfigured(response.getProductConfigured())
					.setFirstTime(response.getFirstTime())
					.setUserInfo(userInfoDto);
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}



	/**
	 * Tells whether the current request carries the named remember-me cookie with more than two
	 * characters, so a missing, empty or very short value gives false.
	 */
	@Override
	@RemotingApiMethod(isMasterTenantAllowed = true)
	public boolean isRememberMeSession() throws AuthenticationManagementException {
		try {
			CallMetadata cm = CallContext.getCallMetadata();
			// The cast assumes this request type; a ClassCastException is caught and wrapped like
			// any other failure.
			WrappedHttpRequestImpl request = (WrappedHttpRequestImpl) cm.getRequest();

			String rememberMeCookie = request.getCookie("remember-me-1518009026");
			return rememberMeCookie != null && rememberMeCookie.length() > 2;
		} catch (Throwable t) {
			throw new AuthenticationManagementException(t);
		}
	}

}
