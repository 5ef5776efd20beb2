/*
 * Authenticates users and manages their credentials. It covers interactive login, with local
 * password, default-credentials or Active Directory paths, and Active Directory login, which binds
 * to LDAP and then creates or updates a local user from the directory account and its groups. It
 * also handles default-credentials setup, password reset by email token or local file, per-tenant
 * AD integration settings, logout and session expiry, and email pass codes for two-factor login.
 * The signed-in state is shared through AuthenticationInfoService: applySecurityToken installs or
 * clears the current Authentication, and later reads such as getLoggedUser depend on it. Login and
 * reset entry points bracket their work with requestThrottlingService.beginAttempt and
 * finishAttempt, keyed by request type and caller. Tenant-specific reads are wrapped in
 * RunAsClosure so they execute as the system user of the relevant tenant.
 */
package com.company.product.services.authentication.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.call.AdLoginResponse;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.authentication.core.call.CheckAdIntegrationUniquenessResponse;
import com.company.product.services.authentication.core.call.CheckUniquenessRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.FinishUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetRequest;
import com.company.product.services.authentication.core.call.InitiateUserCredentialsResetResponse;
import com.company.product.services.authentication.core.call.LdapAuthenticateResponse;
import com.company.product.services.authentication.core.call.LoginRequest;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.ldap.LdapManagementService;
import com.company.product.services.authentication.core.ldap.dto.LdapConnection;
import com.company.product.services.authentication.core.ldap.dto.LdapConnectionInfo;
import com.company.product.services.authentication.core.ldap.dto.LdapUserAccount;
import com.company.product.services.authentication.core.model.AdIntegrationState;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.core.operations.LoginWithTwoFaOperation;
import com.company.product.services.authentication.core.operations.ManageSecurityTokenOperation;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.events.CredentialsResetAttemptedEvent;
import com.company.product.services.authentication.events.CredentialsResetEvent;
import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.events.UserLogoutEvent;
import com.company.product.services.authentication.runas.AccountInfoSupport;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.security.UserRoleUtils;
import com.company.product.services.security.ad.addomain.core.ADDomainService;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.ADGroupService;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.model.SettingInfo;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.identity.IdentityService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

/**
 * Spring singleton bean, so its fields are shared by all concurrent callers; the only mutable
 * shared state it keeps itself is the lock object, while the current login lives in
 * AuthenticationInfoService.
 */
@Service
public class AuthenticationService {

    @Autowired
    private UserService userService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private ADGroupService adGroupService;

    @Autowired
    private ADDomainService adDomainService;

    @Autowired
    private EmailService emailService;

    /**
     * Per-user settings store; the reset flow keeps the reset token and its creation time here,
     * keyed by user, and later finds the user back by searching for the token value.
     */
    @Autowired
    @Qualifier("UserSettingsService")
    private SettingsService userSettingsService;

    /**
     * Tenant-wide settings store; the AD integration state is read and written through it inside
     * RunAsClosure blocks, so each call sees the settings of the tenant being run as.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Keeps failed-attempt counters per caller id; each beginAttempt made here is paired with a
     * finishAttempt in a finally block, reporting whether the request succeeded.
     */
    @Autowired
    private RequestThrottlingService requestThrottlingService;

    @Autowired
    private LdapManagementService ldapManagementService;

    @Autowired
    private IdentityService identityService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private LoginWithTwoFaOperation loginWithTwoFaOperation;

    @Autowired
    private ManageSecurityTokenOperation manageSecurityTokenOperation;

    @Autowired
    private SessionRegistry sessionRegistry;

    /**
     * Guards configureDefaultCredentials only, so two concurrent setups cannot both find the same
     * password-less admin and overwrite each other's login and password.
     */
    private final Object USER_ATTR_CHANGE_LOCK = new Object();

    /**
     * Internal methods to impersonate system user.
     */
    public static void impersonateSystemUser() {
        // Installs a system token for the tenant of the current context; being static, it works
        // without a bean reference but replaces whatever Authentication the thread held.
        String tid = MultitenancyInfoService.getTenantIdentifier();
        applySecurityToken(ManageSecurityTokenOperation.getSystemAuthenticationToken(tid));
    }

    /**
     * Each value becomes the prefix of a throttling key in createCallerId, so LOGIN and
     * RESET_START attempts from the same caller are counted separately.
     */
    public enum REQUEST_TYPE {

        LOGIN,
        RESET_START,
        RESET_FINISH,
        LOGIN_2FA,
        CONNECT_MSP,
    }

    /**
     * Reads the current user token; with no user signed in, or a non-user token, the answer is
     * false rather than an exception.
     */
    public boolean canAccessUsersRolePage() {
        UserAuthenticationToken userAuth = AuthenticationInfoService.getUserAuthentication();

        return userAuth != null && userAuth.hasPermission("PERMISSION_VIEW_USERS");
    }

    /**
     * True only when the current token belongs to this same user and the user's permissionsChanged
     * time is later than the token's creation; e.g. token created at 10:00 and permissions changed
     * at 10:05 gives true, while a null permissionsChanged always gives false.
     */
    public static boolean isPermissionChanged(User user) {
        Authentication authentication = AuthenticationInfoService.getCurrentAuth();
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
            if (auth.getAccountInfo().getUserId().equals(user.getId())) {
                return user.getPermissionsChanged() != null && user.getPermissionsChanged().compareTo(auth.getTokenCreated()) > 0;
            }
        }

        return false;
    }

    /**
     * A null id never matches here, because equals is called on the token's user id and not on the
     * argument.
     */
    public static boolean isCurrentUser(Long id) {
        Authentication auth = AuthenticationInfoService.getCurrentAuth();
        return (auth instanceof UserAuthenticationToken) && ((UserAuthenticationToken) auth)
            .getAccountInfo().getUserId().equals(id);
    }

    /**
     * Impersonate user. Collect new security token and applies it.
     *
     * @param user          Object.
     * @param userTenantUuid User tenant UUID.
     * @param role          Role.
     */
    public static void impersonateUser(User user, String userTenantUuid, Role role) {
        // The token is built with the stored first-login time, and its 2FA status is LOGGED_IN
        // when 2FA is enabled, so an impersonated user never lands in the PENDING second-step
        // state.
        UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, userTenantUuid,
            user.getFirstLogin(), role,
            user.getTwoFaInfo().isEnabled() ? UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN :
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
        applySecurityToken(token);
    }

    @RunAsMasterTenant
    public CanTryResponse canRequest(REQUEST_TYPE requestType, String callerIdentifier) {
        // Read-only check: unlike login it does not begin an attempt, so asking here neither
        // counts as a try nor blocks a parallel one.
        RequestThrottlingService.CanAttemptResponse result = requestThrottlingService.canAttempt(createCallerId(requestType, callerIdentifier));
        // LOGIN_2FA has its own counters in the throttling result, so second-step failures are
        // reported separately from password failures for the same caller.
        if (requestType.equals(REQUEST_TYPE.LOGIN_2FA)) {
            return new CanTryResponse(result.isPossible2fa(), result.getFailedAttempts2fa(), result.getSecondsLeft2fa());
        } else {
            return new CanTryResponse(result.isPossible(), result.getFailedAttempts(), result.getSecondsLeft());
        }
    }


    /**
     * Authenticate the user using the specified username and password.
     * 
     * @param request Object.
     * @return LoginResponse.
     * @throws AuthenticationServiceException
     */
    @RunAsMasterTenant
    public LoginResponse login(LoginRequest request) throws AuthenticationServiceException {
        // Stays false on every early return and is set true only after all checks pass, and the
        // finally block reports it to the throttling service; an exception thrown after that point
        // still reports success.
        boolean success = false;
        StringBuilder logBuilder = new StringBuilder();
        try {
            User targetUser = null;
            final String username = request.getUsername();
            final String password = request.getPassword();
            final DateTime now = DatetimeUtils.getCurrentDatetime();
            AdLoginResponse adLoginResponse = null;

            long started = System.currentTimeMillis();
            // The caller id combines the request type and the caller identifier; the same id is
            // rebuilt in finally so the matching finishAttempt is recorded even when this call
            // refuses the attempt.
            RequestThrottlingService.BeginAttemptResponse result = requestThrottlingService.beginAttempt(createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN, request.getCallerIdentifier()));
            logBuilder.append(Lang.get("services.auth.login.start.request.attempt.done",
                    username, RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started)));
            // Refusals return before any user lookup, so a blocked or concurrent caller learns
            // nothing about the account.
            if (!result.isOk()) {
                switch (result.getResult()) {
                    case OTHER_IN_PROGRESS:
                        return LoginResponse.failOther(Lang.get("services.auth.failed.in.progress"));
                    case ATTEMPT_REACHED:
                        return LoginResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"));
                    default:
                        // Any other refusal kind surfaces as an exception, which the catch below
                        // wraps in AuthenticationServiceException.
                        throw new FeatureNotSupportedException("result not supported: " + result.getResult());
                }
            }

            // A null username selects the default-credentials path: canUseDefaultCredentials
            // supplies a user only when AD integration is off everywhere and exactly one enabled
            // non-system user exists and that user has no password.
            if (username == null) {
                CanUseDefaultCredentialsResponse response = canUseDefaultCredentials();
                if (!response.isPossible()) {
                    String reason = Lang.get("services.auth.login.no.default");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failOther(reason);
                }

                targetUser = response.getUser();
            } else if (LdapManagementService.isDomainAccount(username)) {
                adLoginResponse = tryAdLogin(username, password);
                if (adLoginResponse != null) {
                    if (!adLoginResponse.isSuccess()) {
                        LoginResponse loginResponse = adLoginResponse.getPrematureLoginResponse();
                        alerter.eventWarning(EventConstants.SOURCE.AUTH,
                                new UserLoginFailedEvent(username, password, loginResponse.getReason()));
                        return adLoginResponse.getPrematureLoginResponse();
                    }
                    targetUser = adLoginResponse.getTargetUser();
                }
            } else {
                // Plain usernames are looked up only among local accounts; no directory is
                // contacted.
                targetUser = userService.getByUsername(username);
            }

            if (targetUser == null) {
                String reason = Lang.get("services.auth.login.invalid");
                alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                return LoginResponse.failOther(reason);
            } else {
                // Yields the tenant UUID of the user, or "0" for a user without a tenant, and
                // every tenant check below uses it.
                String userTenantUuid = getTenantUuid(targetUser);

                // Tenant checks run before password verification, so a user of a disabled,
                // inaccessible or remote tenant is refused whether or not the password is right.
                if (!MultitenancyInfoService.isEnabled(userTenantUuid)) {
                    String reason = Lang.get("services.auth.login.tenant.disabled");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failTenantDisabled(reason);
                }
                if (!multitenancyInfoService.isAccessible(userTenantUuid)) {
                    String reason = Lang.get("services.auth.login.tenant.inaccessible");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failTenantDisabled(reason);
                }

                if (MultitenancyInfoService.isRemoteTenant(userTenantUuid)) {
                    String reason = Lang.get("services.auth.login.tenant.access.denied");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failRemoteTenantLogin(reason);
                }

                // check deleted state
                if (targetUser.getDeleted()) {
                    String reason = Lang.get("services.auth.login.invalid.state");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failOther(reason);
                }

                if (targetUser.isSystemUser()) {
                    String reason = Lang.get("services.auth.login.invalid.type");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failOther(reason);
                }

                // local (non AD) accounts are verified against the stored password
                if (adLoginResponse == null) {
                    if (targetUser.hasPassword()) {
                        if (password == null || !targetUser.isCorrectPassword(password)) {
                            String reason = Lang.get("services.auth.login.invalid");
                            alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                            return LoginResponse.failOther(reason);
                        }
                    } else {
                        // user without password cannot receive non empty password from user
                        if (password != null && !password.isEmpty()) {
                            String reason = Lang.get("services.auth.login.invalid");
                            alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                            return LoginResponse.failOther(reason);
                        }
                    }
                }

                // The disabled check sits after the password check, so the specific disabled
                // reason is only given to callers who supplied valid credentials.
                if (targetUser.isDisabled()) {
                    String reason = Lang.get("services.auth.login.user.disabled");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failUserDisabled(reason);
                }

                // believe that system was configured by default
                boolean isConfigured = true;
                boolean isFirstLogin = targetUser.isFirstLogin();

                // A user without a role cannot produce a permission set, so login stops here with
                // the not-configured failure instead of issuing an empty token.
                if (targetUser.getRole() == null) {
                    String reason = Lang.get("services.auth.login.not.role.configured");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                    return LoginResponse.failNotConfigured(reason);
                }

                Role role = targetUser.getRole() != null ? gr.reattach(targetUser.getRole()) : null;
                // On first login the token is stamped with the current time, which is also written
                // back as the first-login time below; later logins reuse the stored first-login
                // time.
                DateTime tokenTimestamp = isFirstLogin ? now : targetUser.getFirstLogin();
                // The first token carries NOT_REQUIRED; it is used for the permission checks that
                // follow and is replaced by a PENDING token if the user has 2FA enabled.
                UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(targetUser, userTenantUuid, tokenTimestamp,
                    role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);

                // Remote-tenant users were already refused above, so in multitenant mode this
                // branch handles master-tenant users, who must be able to view tenants or access
                // configuration.
                if (MultitenancyInfoService.isMultitenancyModeEnabled()
                    && (MultitenancyInfoService.isMasterTenant(userTenantUuid) || MultitenancyInfoService.isRemoteTenant(userTenantUuid))) {
                    // master tenant users should see tenants or configuration
                    if (!MultitenancyInfoService.isMasterTenant(userTenantUuid)
                        || (token.hasPermission("PERMISSION_VIEW_TENANTS") || token.hasPermission("PERMISSION_ACCESS_CONFIGURATION"))) {
                        // OK
                    } else {
                        String reason = Lang.get("services.auth.login.not.configured");
                        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                        return LoginResponse.failNotConfigured(reason);
                    }
                } else {
                    // Loads the product configuration as the system user of the user's own tenant,
                    // so the result describes that tenant and not the master tenant this method
                    // runs in.
                    ProductConfigurationResponse confResponse = (ProductConfigurationResponse) new RunAsClosure() {

                        @Override
                        public <T> T execute() throws Exception {
                            return (T) AuthenticationService.this.configurationInfoService.getProductConfiguration();
                        }
                    }.runAsSystem(userTenantUuid);

                    // Missing mandatory configuration does not block login by itself; it is
                    // returned in the response as isConfigured.
                    isConfigured = confResponse.areMandatoryConfigured();
                    // Login is refused only when the inventory or transporter service is
                    // unconfigured and the user lacks the permission to configure that specific
                    // service, so an admin can still sign in to set it up.
                    if ((!confResponse.isInventoryServiceConfigured() && !token.hasPermission("PERMISSION_EDIT_CONFIGURATION_INVENTORY"))
                        || (!confResponse.isTransporterServiceConfigured() && !token.hasPermission("PERMISSION_EDIT_CONFIGURATION_TRANSPORTERS"))) {
                        String reason = Lang.get("services.auth.login.not.configured");
                        alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(username, password, reason));
                        return LoginResponse.failNotConfigured(reason);
                    }
                }

                /*
                 * disable TwoFA for the user once the expired license grace period has ended
                 */
                if (licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded()) {
                    try {
                        usersService.enableTwoFa(new EnableTwoFaRequest(CollectionUtils.ar(targetUser.getId()), false));
                        // Refreshes the user after the 2FA change, so the twoFaInfo read below
                        // reflects the update.
                        targetUser = gr.reattach(targetUser);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }

                success = true;
                // success
                //Bypass 2FA for User who has permission PERMISSION_MANAGE_USERS when Two FA is enabled
                boolean hasPermissionSkipTwoFa = false;
                // Read once and reused below to pick the audit event, so the event matches the
                // token that was actually issued.
                Boolean twoFaIsEnabled = targetUser.getTwoFaInfo().getEnabled();
                if (Boolean.TRUE.equals(twoFaIsEnabled)) {
                    // Users with PERMISSION_MANAGE_USERS are flagged as able to skip 2FA
                    // configuration; the flag only reaches the returned UserInfo and does not
                    // change the PENDING token.
                    hasPermissionSkipTwoFa = token.hasPermission("PERMISSION_MANAGE_USERS");
                    // First of all we have to verify userName password
                    // then show user QR code or registered device for input OTP code.
                    token = ManageSecurityTokenOperation.collectSecurityTokensFrom(targetUser, userTenantUuid, tokenTimestamp,
                        role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING);

                    // If the user never finished all 2FA setup steps, the setup is put back to its
                    // initial state so the next screen starts the registration over.
                    if (!usersService.isAllStepTwoFaConfigured(targetUser)) {
                        // reset 2FA setup
                        usersService.updateTwoFaConfigToInitialState(targetUser);
                    }
                }

                // Installs the token as the current authentication before the user record is
                // updated and before UserInfo is built, so those later steps run with this user
                // signed in.
                applySecurityToken(token);

                if (isFirstLogin) {
                    // Clears the first-login flag and records the same moment that stamped the
                    // token, so later tokens for this user carry that timestamp.
                    targetUser.setFirstLogin(false).setFirstLogin(now);
                }

                // The count is increased only on this successful path; refused logins and
                // loginWithoutTwoFa leave it unchanged.
                int loggedInCount = targetUser.getLoggedInCount() + 1;
                targetUser.setLoggedInCount(loggedInCount);

                gr.save(targetUser);

                // With 2FA enabled only the first step is logged, and the UserLoginEvent is left
                // for the second step; without 2FA the login event is emitted here.
                if (Boolean.TRUE.equals(twoFaIsEnabled)) {
                    alerter.l7info("services.auth.login.first.step.done", username, request.getSourceHost());
                } else {
                    alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(targetUser.getLogin(), request.getSourceHost()));
                }

                UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
                ui.setName(targetUser.getName());
                // The QR code from twoFaInfo travels with UserInfo so the client can show 2FA
                // registration right after the password step.
                ui.setQrCode(targetUser.getTwoFaInfo().getQrCode());
                ui.setCanSkipTwoFaConfiguration(hasPermissionSkipTwoFa);

                logBuilder.append(Lang.get("services.auth.has.logged",
                        RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started)));
                return LoginResponse.success(isFirstLogin, ui, isConfigured);
            }
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        } finally {
            // Timing notes gathered in logBuilder are written only in debug mode, and only when
            // something was appended.
            if (GlobalSettingsService.isDebugMode()) {
                if (logBuilder.length() > 0) {
                    alerter.info(logBuilder.toString());
                }
            }
            // Runs on every exit, including the throttling refusals and exceptions, reporting the
            // success flag set above.
            requestThrottlingService.finishAttempt(
                    createCallerId(AuthenticationService.REQUEST_TYPE.LOGIN, request.getCallerIdentifier()), success);
        }
    }

    /**
     * Do second step verify pass code 2FA.
     *
     * @param request Request
     * @return Response
     * @throws AuthenticationServiceException if something went wrong
     */
    public LoginResponse loginWithTwoFa(LoginWithTwoFaRequest request) throws AuthenticationServiceException {
        // The second factor is verified entirely in the operation class; this bean only forwards
        // the request.
        return loginWithTwoFaOperation.loginWithTwoFa(request);
    }

    /**
     * Apply Logged Two FA load to currently logged user
     *
     * @param user User
     */
    @RunAsMasterTenant
    public void applyTwoFaLoggedStateToCurrentlyLoggedUser(User user) {
        loginWithTwoFaOperation.applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
    }

    /**
     * Verify user selected authenticator with TOTP code.
     *
     * @param keyCode keyCode
     * @param secretKey secretKey
     * @return boolean
     * @throws AuthenticationServiceException AuthenticationServiceException
     */
    public boolean verifyTwoFaTotpSetup(String keyCode, String secretKey) throws AuthenticationServiceException {
        try {
            // A null secret gives false. Otherwise keyCode must be non-null, because equals is
            // called on it and the resulting exception is wrapped. Only the code for the current
            // TOTP step is compared.
            return secretKey != null && keyCode.equals(TwofaUtils.getTotpCode(secretKey));
        } catch (Exception e) {
            throw new AuthenticationServiceException(e);
        }
    }

    /**
     * This service has dependencies only from permissions.
     *
     * @param user Object.
     * @param role Object.
     */
    public void applyPermissionsToCurrentlyLoggedUser(User user, Role role) {
        // Forwards to the operation class with the role that the caller has already loaded.
        manageSecurityTokenOperation.applyPermissionsToCurrentlyLoggedUser(user, role);
    }

    /**
     * Try to connect to a ldap server and authenticate with a login name and password,
     * User from local database would be created or updated in case of success
     *
     * @param loginName login name (ex: user@corp.example)
     * @param password  password
     * @return {@code loginResponse}, and if the login name is not an active directory's account
     * {@code loginResponse} will be {@code null}
     */
    private AdLoginResponse tryAdLogin(String loginName, String password) throws AuthenticationServiceException {
        // Returns null when the name is not a domain account or no known domain matches it. A
        // premature response carries an LDAP or email failure. An empty response means the
        // directory has no such user. A response with a target user means success.
        LdapConnection ldapConnection = null;
        StringBuilder logBuilder = new StringBuilder();
        long started = System.currentTimeMillis();

        ADDomain activeDomain = null;
        String domainName = null;

        try {
            // Repeats the check that login already made, so the method also stays correct when
            // called from elsewhere.
            if (!LdapManagementService.isDomainAccount(loginName)) {
                return null;
            }

            long startedStep = System.currentTimeMillis();
            // The login is split into a username part and a domain part; only the username part is
            // sent to LDAP as the bind name and as the search filter.
            Pair<String, String> usernameAndDomainPair = LdapManagementService.extractUsernameAndDomain(loginName);
            String username = usernameAndDomainPair.getOne();

            activeDomain = adDomainService.getExistDomainByDomainName(usernameAndDomainPair.getTwo());

            /*
             the domain suffix may not match a domain name, so search the known domains for the login name
            */
            if (activeDomain == null) {
                // This fallback binds to every known domain with its stored account, so an
                // unmatched suffix can cost one LDAP round trip per domain.
                activeDomain = getDomainContainLoginName(loginName);
                if (activeDomain == null) {
                    return null;
                }
            }

            domainName = activeDomain.getDomainName();

            logBuilder.append(Lang.get("services.auth.ad.try.login.prepare.info",
                    RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));

            startedStep = System.currentTimeMillis();
            // Picks an LDAP server for the domain from its preferred DC and LDAPS flag; null means
            // no controller answered, which is reported as a login failure instead of an
            // exception.
            String ldapServer = ldapManagementService.getLdapServer(domainName, activeDomain.getPreferredDc(), activeDomain.isUseLdaps());

            logBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.get.ldap",
                    domainName, RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep)));

            if (ldapServer == null) {
                return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failOther(Lang.get("services" +
                        ".auth.ad.login.domain.controller.not.reachable"))
                );
            }

            startedStep = System.currentTimeMillis();
            // Binds with the user's own name and password, so a successful bind is the credential
            // check for AD accounts.
            LdapAuthenticateResponse ldapAuthenticateResponse = ldapManagementService
                    .authenticate(new LdapConnectionInfo(ldapServer, domainName, username, password, ldapManagementService.getFollowReferralsModeOption()));
            Map<LdapAuthenticateResponse.RESULT, String> ldapAuthenticateErrorMap = new HashMap<>();

            logBuilder.append(Lang.get("services.ad.domain.create.ldap.connection.step.authenticates",
                    RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep))
            );
            // The map only ever holds this single failed result; getLdapAuthenticateError turns it
            // into a premature login response.
            if (!ldapAuthenticateResponse.isSuccess()) {
                ldapAuthenticateErrorMap.put(ldapAuthenticateResponse.getResult(), ldapAuthenticateResponse.getReason());
                return getLdapAuthenticateError(ldapAuthenticateErrorMap);
            }

            // The connection belongs to this method from here on and is closed in finally on every
            // path.
            ldapConnection = ldapAuthenticateResponse.getConnection();

            startedStep = System.currentTimeMillis();
            // Searches with the bound connection for accounts matching the username and asks for
            // the full attribute set, which later supplies email, display name, memberOf and the
            // primary group SID.
            List<LdapUserAccount> users = ldapManagementService
                    .getUsers(ldapConnection, ldapManagementService.getFullUserDataFunction(), ldapManagementService.buildStringUserFilter(username, null)
                            , ldapManagementService.buildFullAttributesForUser()
                    );

            logBuilder.append(Lang.get("services.auth.ad.try.login.get.all.accounts",
                    RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep))
            );

            if (org.springframework.util.CollectionUtils.isEmpty(users)) {
                alerter.l7error("services.auth.ad.login.domain.controller.username.not.existed", username);

                return new AdLoginResponse();
            }

            startedStep = System.currentTimeMillis();
            // Only the first match is used; the search order decides which account wins if several
            // match.
            LdapUserAccount ldapUserAccount = users.get(0);

            // users from different domains can share a login name
            List<User> candidates = userService.getByLoginIgnoreCase(ldapUserAccount.getLoginName());
            alerter.l7info("services.auth.ad.login.domain.user.dump", ldapUserAccount);

            // active domain
            User candidate = null;

            // Among local users with the same login (case-insensitive), only one flagged as in an
            // active domain is reused; others are ignored and a new user is built instead.
            if (!org.springframework.util.CollectionUtils.isEmpty(candidates)) {
                candidate = candidates.stream()
                        .filter(u -> Boolean.TRUE.equals(u.getInActiveDomain()))
                        .findFirst()
                        .orElse(null);
            }

            if (candidate == null) {
                // none candidate in active domain, should create a new one
                candidate = UserRoleUtils.createADUser(ldapUserAccount);
            } else {
                // candidate in active domain with same name
                String adUserEmail = ldapUserAccount.getEmail();
                String dbUserEmail = candidate.getEmail();

                // Triggers only when the stored email is non-empty and differs from the directory
                // email. The user is reloaded afterwards so the candidate reflects the 2FA change.
                if (!StringUtils.isEmpty(dbUserEmail) && !dbUserEmail.equals(adUserEmail)) {
                    // DisableTwoFa here cause email can be concerned with 2FA email
                    usersService.enableTwoFa(new EnableTwoFaRequest(CollectionUtils.ar(candidate.getId()), false));
                    alerter.l7info("services.auth.ad.login.domain.controller.email.changed", dbUserEmail, adUserEmail);
                    candidate = userService.getById(candidate.getId());
                }
            }

            logBuilder.append(Lang.get("services.auth.ad.try.login.create.update.user",
                    RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - startedStep))
            );

            // A blank directory email skips the check; otherwise the email must not belong to
            // another user, with the candidate's own login and id excluded.
            boolean isEmailUsed = StringUtils.isNotBlank(ldapUserAccount.getEmail())
                    && usersService.isEmailUsed(candidate.getLogin(), ldapUserAccount.getEmail(), candidate.getId());

            if (isEmailUsed) {
                alerter.l7error("services.auth.ad.login.domain.controller.email.not.not.unique", ldapUserAccount.getEmail(), candidate.getLogin());
                return new AdLoginResponse()
                        .setPrematureLoginResponse(LoginResponse.failEmailUsed(ldapUserAccount.getEmail()));
            }

            // Returns the updated or newly saved user, or null when none of the user's directory
            // groups maps to an added group of the domain.
            User targetUser = processParentGroupForUser(ldapUserAccount, activeDomain, candidate);

            logBuilder.append(Lang.get("services.auth.ad.try.login.done",
                    RenderingUtils.prettyMilliseconds(System.currentTimeMillis() - started))
            );
            return new AdLoginResponse().setTargetUser(targetUser);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        } finally {
            // The debug log is prefixed with the domain, which stays null if the failure came
            // before the domain was resolved.
            if (GlobalSettingsService.isDebugMode()) {
                if (logBuilder.length() > 0) {
                    alerter.info(Options.prefixedBy(activeDomain, domainName), logBuilder.toString());
                }
            }

            // Closed only if a bind succeeded; earlier exits have no connection to release.
            if (ldapConnection != null) {
                ldapConnection.close();
            }
        }
    }

    /**
     * Auto login
     *
     * @param user User
     * @return Authentication
     */
    @RunAsMasterTenant
    public Authentication autoLogin(User user) {
        // Performs login's account and tenant checks but without password, throttling or
        // configuration checks, and returns the token without installing it; the caller decides
        // whether to apply it.
        if (user == null) {
            return null;
        }

        String userTenantUuid = getTenantUuid(user);
        if (!MultitenancyInfoService.isEnabled(userTenantUuid)) {
            return null;
        }

        if (!multitenancyInfoService.isAccessible(userTenantUuid)) {
            return null;
        }

        // check disabled and deleted state
        if (user.isDisabled() || user.getDeleted()) {
            return null;
        }

        if (user.isSystemUser()) {
            return null;
        }

        UserAuthenticationToken.TWO_FA_LOGIN_STATUS twoFaStatus;
        // Like impersonateUser, a 2FA user gets LOGGED_IN status, so an auto-login never asks for
        // a second step.
        if (user.getTwoFaInfo().isEnabled()) {
            twoFaStatus = UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN;
        } else {
            twoFaStatus = UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED;
        }

        return ManageSecurityTokenOperation.collectSecurityTokensFrom(user, userTenantUuid, user.getFirstLogin(),
                user.getRole() != null ? gr.reattach(user.getRole()) : null, twoFaStatus);
    }

    /**
     * A UserServiceException is logged and turned into null, so a failed lookup looks the same to
     * callers as an unknown login.
     */
    @RunAsMasterTenant
    public User getByLogin(String loginName) {
        try {
            return userService.getByLogin(loginName);
        } catch (UserServiceException e) {
            alerter.error(e);
            return null;
        }
    }

    @RunAsMasterTenant
    public String getApplicationPassword(Long id) throws UserServiceException {
        return userService.getApplicationPassword(id);
    }

    /**
     * Returns null for no authentication, the anonymous principal, or a token without a user id. A
     * user id with no stored user throws, and that exception is wrapped again by the catch below.
     */
    @RunAsMasterTenant
    public User getLoggedUser() throws AuthenticationServiceException {
        try {
            Authentication auth = AuthenticationInfoService.getCurrentAuth();
            if (auth == null) {
                return null;
            } else if ("anonymousUser".equals(auth.getPrincipal())) {
                return null;
            }

            // Assumes every non-anonymous authentication implements AccountInfoSupport; any other
            // type fails the cast and ends in the wrapped exception.
            Long userId = ((AccountInfoSupport) auth).getAccountInfo().getUserId();
            if (userId == null) {
                return null;
            }

            User user = userService.getById(userId);
            if (user == null) {
                throw new AuthenticationServiceException(Lang.get("services.auth.wrong.user", userId));
            }

            return user;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Returns true as soon as the token carries a user id, even if no stored user is found. When
     * the user and role exist, the current token's permissions are also refreshed as a side
     * effect.
     */
    @RunAsMasterTenant
    public boolean isLogged() throws AuthenticationServiceException {
        try {
            Authentication auth = AuthenticationInfoService.getCurrentAuth();
            if (auth == null) {
                return false;
            } else if ("anonymousUser".equals(auth.getPrincipal())) {
                return false;
            }

            Long userId = ((AccountInfoSupport) auth).getAccountInfo().getUserId();
            if (userId == null) {
                return false;
            }

            // The user is fetched through gr.get here, unlike getLoggedUser, which goes through
            // userService.getById.
            User loggedUser = gr.get(User.class, userId);

            if (loggedUser != null && loggedUser.getRole() != null) {
                Role role = gr.reattach(loggedUser.getRole());
                applyPermissionsToCurrentlyLoggedUser(loggedUser, role);
                alerter.l7debug("services.auth.apply.permissions.for.loggedin.user", loggedUser.getLogin());
            }

            return true;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void logout() throws AuthenticationServiceException {
        try {
            // Must run while the token is still installed, because both getLoggedUser and
            // isPermissionChanged read the current authentication.
            User userAccount = getLoggedUser();

            // force a later logout if the permissions changed after the token was issued
            if (userAccount != null) {
                alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLogoutEvent(userAccount.getLogin()));
                User user = gr.get(User.class, userAccount.getId());

                // Compares the stored permission-change time with the creation time of the token
                // being dropped; when permissions changed after the token was issued, the user is
                // flagged for forced logout.
                if (isPermissionChanged(user)) {
                    user.setForcedLogout(true);
                    gr.save(user);
                }
            }

            // The token is cleared only when a security context exists; with no context there is
            // nothing to clear.
            if (AuthenticationInfoService.getContext() != null) {
                applySecurityToken(null);
            }
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Logout for all sessions.
     *
     * @throws AuthenticationServiceException exception.
     */
    @RunAsMasterTenant
    public void logoutAllUserSessions() throws AuthenticationServiceException {
        try {
            // Logs out the caller first; after that, only sessions whose principal is a User
            // instance are expired, and other principal types in the registry are left alone.
            logout();
            // expire all users
            for (Object principal : sessionRegistry.getAllPrincipals()) {
                if (principal instanceof User) {
                    final UserDetails userDetails = (UserDetails) principal;
                    // Passing true includes sessions already expired, so every session known for
                    // the principal is marked expired again.
                    for (SessionInformation information : sessionRegistry.getAllSessions(userDetails, true)) {
                        information.expireNow();
                    }
                }
            }
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Removes all users of a tenant.
     *
     * @param tid Identifier.
     * @throws AuthenticationServiceException error.
     */
    @RunAsMasterTenant
    public void removeUsers(String tid) throws AuthenticationServiceException {
        try {
            // All users of the tenant are removed in one call and any failure is wrapped; no
            // session of those users is expired here.
            userService.removeByTenant(tid);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public String proposeUserName(User.TYPE type) throws AuthenticationServiceException {
        try {
            // The counter advances on every call even if the proposal is never used, so proposals
            // never repeat, e.g. successive calls for ADMIN give admin41, then admin42.
            Long identifier = identityService.getNextAndIncrease(ResourceConstants.TYPE.USER);
            String login = constructUserLogin(type, identifier);

            User candidateUser = userService.getByLogin(login);

            // in case something went wrong
            if (candidateUser != null) {
                // If the numbered login is already taken, nanoTime supplies a fallback suffix,
                // e.g. admin followed by a long nanosecond count. That login is not checked again.
                login = constructUserLogin(type, System.nanoTime());
            }

            return login;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public boolean checkUniqueness(CheckUniquenessRequest request) throws AuthenticationServiceException {
        boolean isUnique;
        try {
            switch (request.getType()) {
                case LOGIN: {
                    User candidateUser = userService.getByLogin(request.getValue());

                    // A login counts as unique when nobody has it or when its holder is the user
                    // being edited, so saving a user with an unchanged login passes.
                    return candidateUser == null || candidateUser.getId().equals(request.getUserId());
                }
                case EMAIL: {
                    // A null or empty email is always accepted, so any number of users may have no
                    // email.
                    if (request.getValue() == null || request.getValue().isEmpty()) {
                        return true;
                    }

                    List<User> users = userService.getByEmail(request.getValue());

                    // Unique when no user has the email, or exactly one does and it is the user
                    // being edited; two holders fail even if one of them is that user.
                    isUnique = users == null || users.isEmpty() || users.size() == 1 && users.get(0).getId().equals(request.getUserId());
                    break;
                }
                default:
                    // Any other check type is reported as not unique.
                    return false;
            }
            return isUnique;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    public List<User> collectLocalUsers(@N String tid) throws AuthenticationServiceException {
        try {
            // A null tid falls back to the tenant of the current account; the query itself runs as
            // the master system user, so it can read any tenant.
            final String targetTid = tid == null ? BasicAccountInfo.create().getTenantIdentifier() : tid;
            return (List<User>) new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    Tenant tenant = AuthenticationService.this.gr.getByUuid(Tenant.class, targetTid);
                    List<User> users = AuthenticationService.this.userService.getAdminGuestSystemUsersByTenant(tenant);

                    // Each user's role is replaced by the gr.reattach result before the list
                    // leaves the closure, so callers receive the roles in that form.
                    users.forEach(u -> {
                        if (u.getRole() != null) {
                            u.setRole(AuthenticationService.this.gr.reattach(u.getRole()));
                        }
                    });

                    return (T) users;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void configureDefaultCredentials(String login, String password) throws AuthenticationServiceException {
        // Uses an empty full name and no email; the email is then left untouched by the overload
        // below.
        configureDefaultCredentials("", login, null, password);
    }

    @RunAsMasterTenant
    public void configureDefaultCredentials(String fullname, String login, @N String email, String password) throws AuthenticationServiceException {
        try {
            synchronized (USER_ATTR_CHANGE_LOCK) {
                // Scans every user; an empty table is an error rather than a no-op.
                List<User> userAccounts = gr.getAll(User.class);
                if (userAccounts.size() == 0) {
                    throw new AuthenticationServiceException(Lang.get("services.auth.no.users"));
                }

                User foundUser = null;
                // Disabled and system users are skipped. Any remaining user with a password, or a
                // second remaining user, aborts setup, so setup only runs while exactly one
                // password-less candidate exists, e.g. users {system, admin without password}
                // qualify but {admin, guest} both without password fail.
                for (User user : userAccounts) {
                    // ignore disabled and system users
                    if (user.isDisabled() || user.isSystemUser()) {
                        continue;
                    }

                    if (user.hasPassword()) {
                        throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail"));
                    } else {
                        if (foundUser != null) {
                            throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail"));
                        } else {
                            foundUser = user;
                        }
                    }
                }

                if (foundUser == null) {
                    throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail2"));
                }
                // The single candidate must also be an admin; a lone guest cannot be turned into
                // the default account.
                if (!foundUser.isAdminUser()) {
                    throw new AuthenticationServiceException(Lang.get("services.auth.account.setup.fail3"));
                }

                // Login and full name are overwritten and the password is set, which ends the
                // default state: later setups and default logins fail because the user now has a
                // password.
                foundUser.setFullName(fullname).setLogin(login).updatePassword(password);

                if (email != null) {
                    foundUser.setEmail(email);
                }

                gr.save(foundUser);
            }
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public CanUseDefaultCredentialsResponse canUseDefaultCredentials() throws AuthenticationServiceException {
        try {
            // Looks at every enabled local tenant including the master; AD integration enabled in
            // any of them turns off default login everywhere, returning an empty response.
            List<AdIntegrationState> enabledAdIntegrationStates = collectEnabledAdIntegrationStates();

            // disable default login if having any AD integration
            if (!enabledAdIntegrationStates.isEmpty()) {
                return new CanUseDefaultCredentialsResponse();
            }

            List<User> userAccounts = gr.getAll(User.class);
            if (userAccounts.size() == 0) {
                throw new AuthenticationServiceException(Lang.get("services.auth.no.users"));
            }

            User foundUser = null;
            boolean defaultLoginPossible = true;
            // Stops at the second enabled non-system user, which makes default login impossible;
            // passwords play no part in this count.
            for (User user : userAccounts) {
                // ignore disabled and system users
                if (user.isDisabled() || user.isSystemUser()) {
                    continue;
                }
                if (foundUser != null) {
                    defaultLoginPossible = false;
                    break;
                }
                foundUser = user;
            }

            CanUseDefaultCredentialsResponse response = new CanUseDefaultCredentialsResponse();
            // With exactly one eligible user, its login is always offered as the default login,
            // but the user itself is attached only when it has no password, and only that attached
            // user lets login proceed without a username.
            if (defaultLoginPossible && foundUser != null) {
                response.setDefaultLogin(foundUser.getLogin());
                if (!foundUser.hasPassword()) {
                    response.setUser(foundUser);
                }
            }

            return response;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public InitiateUserCredentialsResetResponse initiateUserCredentialsReset(InitiateUserCredentialsResetRequest request)
            throws AuthenticationServiceException {
        boolean success = false;
        try {
            // Starts as the inverse of the email choice; the steps below can switch email requests
            // to the local file but never switch a local request to email.
            boolean doLocalFileRestore = !request.isResetViaEmail();
            boolean canDoLocalFileRestore = false;
            // Most refusals return this same reason and the specific cause goes only to the log,
            // so the caller cannot tell whether an account exists.
            String genericReason = Lang.get("services.auth.cannot.initiate.reset");

            RequestThrottlingService.BeginAttemptResponse result = requestThrottlingService.beginAttempt(
                    createCallerId(REQUEST_TYPE.RESET_START, request.getCallerIdentifier()));
            if (!result.isOk()) {
                switch (result.getResult()) {
                    case OTHER_IN_PROGRESS:
                        return InitiateUserCredentialsResetResponse.failOther(Lang.get("services.auth.failed.in.progress"), false);
                    case ATTEMPT_REACHED:
                        return InitiateUserCredentialsResetResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"));
                    default:
                        break;
                }
            }

            // The attempt is logged before any lookup, so searches that match no user are still
            // recorded.
            alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetAttemptedEvent(request.getCallerIdentifier(), request.getSearchString(), request.isResetViaEmail()));

            // The search string is matched as an email first and then as a login; if several users
            // share the email, the request is refused instead of picking one.
            List<User> userByEmail = userService.getByEmail(request.getSearchString());
            User targetUser;
            if (userByEmail.size() > 1) {
                alerter.l7warn("services.auth.reset.many.email", request.getSearchString());
                return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
            } else if (userByEmail.size() == 1) {
                targetUser = userByEmail.get(0);
            } else {
                targetUser = userService.getByLogin(request.getSearchString());
                if (targetUser == null) {
                    alerter.l7warn("services.auth.reset.no.user.login", request.getSearchString());
                    return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
                }
            }

            // Only admins of the master tenant may receive the reset token through the local file.
            canDoLocalFileRestore = targetUser.isAdminUser() && MultitenancyInfoService.isMasterTenant(getTenantUuid(targetUser));

            // An email request without a configured email service falls back to the local file for
            // master-tenant admins, and is refused as impossible for everyone else.
            if (request.isResetViaEmail() && !emailService.isConfigured()) {
                if (!canDoLocalFileRestore) {
                    alerter.l7warn("services.auth.reset.no.email.conf");
                    return InitiateUserCredentialsResetResponse.failImpossible(false);
                } else {
                    doLocalFileRestore = true;
                }
            }

            if (targetUser.isDisabled()) {
                alerter.l7warn("services.auth.reset.no.user.disabled", request.getSearchString());
                return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
            } else if (targetUser.isSystemUser()) {
                alerter.l7warn("services.auth.reset.no.user.system", request.getSearchString());
                return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
            } else if (request.isResetViaEmail() && !targetUser.hasEmail()) {
                if (!canDoLocalFileRestore) {
                    alerter.l7warn("services.auth.reset.no.email", request.getSearchString());
                    return InitiateUserCredentialsResetResponse.failImpossible(false);
                } else {
                    doLocalFileRestore = true;
                }
            }

            // Refuses a local-file reset for anyone who is not a master-tenant admin, whether it
            // was requested directly or reached through a fallback.
            if (doLocalFileRestore && !canDoLocalFileRestore) {
                alerter.l7warn("services.auth.reset.no.user.master.admin", request.getSearchString());
                return InitiateUserCredentialsResetResponse.failOther(genericReason, false);
            }

            // Builds 25 letters and digits with SecureRandom; passing 0 for both bounds leaves the
            // full character range open before the letter and digit filters apply.
            String randomString = RandomStringUtils.random(25, 0, 0, true, true, null, new SecureRandom());
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Stores the token and its creation time in milliseconds as user settings;
            // finishUserCredentialsReset finds the user by this value and checks the age against
            // the same timeout.
            userSettingsService.setValues(targetUser,
                    "system.auth.security.string.date", String.valueOf(now.getMillis()),
                    "system.auth.security.string.value", randomString
            );

            // The same text, containing the token, the timeout in hours and the expiry time, is
            // used both as the email body and as the local file content.
            String text = Lang.get("services.auth.reset.email.text", randomString, CommonConstants.TIMEOUT_USER_CREDENTIALS_RESET,
                    RenderingUtils.prettyDate(now.plusHours(CommonConstants.TIMEOUT_USER_CREDENTIALS_RESET),
                            LocaleUtils.getTimestampFormat4()));

            if (doLocalFileRestore) {
                createPasswordResetFile(text);
            } else {
                try {
                    SendEmailRequest sendEmailRequest = SendEmailRequest.textEmail(Lang.get("services.auth.reset.email.title"), text);
                    sendEmailRequest.setTo(targetUser.getEmail());

                    emailService.sendEmail(sendEmailRequest);
                } catch (Throwable t) {
                    alerter.error(t);

                    if (!canDoLocalFileRestore) {
                        alerter.l7warn("services.auth.reset.email.fail", request.getSearchString());
                        return InitiateUserCredentialsResetResponse.failOther(genericReason, canDoLocalFileRestore);
                    } else {
                        doLocalFileRestore = true;

                        createPasswordResetFile(text);
                    }
                }
            }

            success = true;
            // OK_LOCAL or OK_EMAIL tells the caller where the token went, and canDoLocal tells it
            // whether offering a local reset makes sense.
            return new InitiateUserCredentialsResetResponse().setResult(doLocalFileRestore ? InitiateUserCredentialsResetResponse.START_RESULT.OK_LOCAL :
                    InitiateUserCredentialsResetResponse.START_RESULT.OK_EMAIL)
                    .setCanDoLocal(canDoLocalFileRestore);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        } finally {
            // Always reports to the throttling service under the RESET_START key, so repeated
            // failed starts from one caller lead to a block.
            requestThrottlingService.finishAttempt(createCallerId(REQUEST_TYPE.RESET_START, request.getCallerIdentifier()), success);
        }
    }

    @RunAsMasterTenant
    public FinishUserCredentialsResetResponse finishUserCredentialsReset(FinishUserCredentialsResetRequest request)
            throws AuthenticationServiceException {
        boolean success = false;
        try {
            RequestThrottlingService.BeginAttemptResponse result = requestThrottlingService.beginAttempt(
                    createCallerId(REQUEST_TYPE.RESET_FINISH, request.getCallerIdentifier()));
            if (!result.isOk()) {
                switch (result.getResult()) {
                    case OTHER_IN_PROGRESS:
                        return FinishUserCredentialsResetResponse.failOther(Lang.get("services.auth.failed.in.progress"));
                    case ATTEMPT_REACHED:
                        return FinishUserCredentialsResetResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"));
                    default:
                        break;
                }
            }

            // The token must match the stored value of exactly one user: no match means an
            // incorrect token, and more than one match is refused rather than guessed.
            List<SettingInfo> settings = userSettingsService.getSettings("system.auth.security.string.value", request.getToken());
            if (settings.isEmpty()) {
                String reason = Lang.get("services.auth.security.token.incorrect");
                alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(request.getCallerIdentifier(), request.getToken(), false, reason));
                return FinishUserCredentialsResetResponse.failOther(reason);
            } else if (settings.size() != 1) {
                String reason = Lang.get("services.auth.no.security.token.too.many");
                alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(request.getCallerIdentifier(), request.getToken(), false, reason));
                return FinishUserCredentialsResetResponse.failOther(reason);
            }

            SettingInfo settingInfo = settings.get(0);
            User user = userService.getById(settingInfo.getUserId());

            // The stored creation time in milliseconds is read back; an unparsable value throws
            // and is wrapped like any other failure.
            String expirationString = userSettingsService.getValue(user, "system.auth.security.string.date");
            DateTime then = new DateTime(Long.valueOf(expirationString));
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // The token expires a fixed number of hours after creation, e.g. created at 09:00 with
            // a timeout of N hours, a request after 09:00 plus N hours is refused.
            if (then.plusHours(CommonConstants.TIMEOUT_USER_CREDENTIALS_RESET).isBefore(now)) {
                String reason = Lang.get("services.auth.security.token.expired");
                alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(request.getCallerIdentifier(), request.getToken(), false, reason));
                return FinishUserCredentialsResetResponse.failOther(reason);
            }

            user = gr.reattach(user);
            user.updatePassword(request.getToken());
            gr.save(user);

            // Removes the local reset file whichever way the token was delivered; a missing file
            // is ignored.
            FileUtils.deleteQuietly(new File("forgot_password.txt"));

            alerter.eventWarning(EventConstants.SOURCE.AUTH, new CredentialsResetEvent(request.getCallerIdentifier(), user.getLogin(), true, null));

            success = true;
            // Overwrites the stored token so the same value no longer finds this user, making each
            // reset token single-use.
            userSettingsService.setValues(user, "system.auth.security.string.value", "");

            return FinishUserCredentialsResetResponse.ok(user.getLogin());
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        } finally {
            requestThrottlingService.finishAttempt(createCallerId(REQUEST_TYPE.RESET_FINISH, request.getCallerIdentifier()), success);
        }
    }

    /**
     * One state is collected per enabled local tenant, including the master; only tenants whose
     * integration is enabled are kept.
     */
    private List<AdIntegrationState> collectEnabledAdIntegrationStates() throws AuthenticationServiceException {
        try {
            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

            List<AdIntegrationState> results = new ArrayList<>(tenants.size());
            for (String tenantId : tenants.keySet()) {
                AdIntegrationState adIntegrationState = collectAdIntegrationState(tenantId);
                if (adIntegrationState.isEnabled()) {
                    results.add(adIntegrationState);
                }
            }

            return results;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Returns null for a disabled tenant. Otherwise the state is read as that tenant's system
     * user, and it counts as enabled only if the license allows AD integration and the tenant
     * setting is true.
     */
    public AdIntegrationState collectAdIntegrationState(String tid) throws AuthenticationServiceException {
        try {
            if (!multitenancyInfoService.getTenantInfo(tid).isEnabled()) {
                return null;
            }

            final String tenantId = tid;

            return (AdIntegrationState) new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    boolean allowADIntegration = licensingService.canDo(LicensingConstants.PROPERTY.AUTH_ALLOW_AD_INTEGRATION, false);
                    AdIntegrationState adIntegrationState = new AdIntegrationState()
                            .setTid(tenantId)
                            .setEnabled(allowADIntegration && settingsService.getBooleanValue("system.auth.ad.integration.enabled", false))
                            .setDomainName(settingsService.getValue("system.auth.ad.integration.domain.name"))
                            .setPreferredDc(settingsService.getValue("system.auth.ad.integration.preferred.dc"))
                            .setGroupsMappedToAdmin(settingsService.getValue("system.auth.ad.integration.admin.groups"))
                            .setGroupsMappedToGuest(settingsService.getValue("system.auth.ad.integration.guest.groups"));
                    return (T) adIntegrationState;
                }
            }.runAsSystem(tenantId);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * All five settings are written together as the target tenant's system user; the enabled flag
     * is stored as its string form.
     */
    public void updateAdIntegrationState(String tid, final AdIntegrationState adIntegrationState) throws AuthenticationServiceException {
        try {
            new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    settingsService.setValues("system.auth.ad.integration.enabled", String.valueOf(adIntegrationState.isEnabled()),
                            "system.auth.ad.integration.domain.name", adIntegrationState.getDomainName(),
                            "system.auth.ad.integration.preferred.dc", adIntegrationState.getPreferredDc(),
                            "system.auth.ad.integration.admin.groups", adIntegrationState.getGroupsMappedToAdmin(),
                            "system.auth.ad.integration.guest.groups", adIntegrationState.getGroupsMappedToGuest()
                    );

                    return null;
                }
            }.runAsSystem(tid);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    public CheckAdIntegrationUniquenessResponse checkAdIntegrationUniqueness(String targetTid, final AdIntegrationState adIntegrationState)
            throws AuthenticationServiceException {
        try {
            // Outside multitenant mode there is no other tenant to clash with, so the result is
            // always unique.
            if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return new CheckAdIntegrationUniquenessResponse().setUnique(true);
            }

            Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();

            List<String> adminGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToAdmin());
            List<String> guestGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToGuest());
            List<String> allGroups = new ArrayList<>(adminGroups);
            allGroups.addAll(guestGroups);

            boolean unique = true;
            boolean adminGroupsNotUnique = false;
            // Other tenants are skipped when their integration is disabled or points to a
            // different domain (compared ignoring case), because only the same domain can map the
            // same groups.
            for (String tenantId : tenants.keySet()) {
                if (tenantId.equals(targetTid)) {
                    continue;
                }

                AdIntegrationState tenantAdIntegrationState = collectAdIntegrationState(tenantId);

                // ignore disabled AD integrations - can have same mapped groups so different situations
                if (!tenantAdIntegrationState.isEnabled()) {
                    continue;
                }

                // ignore AD integrations with different domains - cannot have same mapped groups so not needed to check
                if (!StringUtils.equalsIgnoreCase(tenantAdIntegrationState.getDomainName(), adIntegrationState.getDomainName())) {
                    continue;
                }

                List<String> tenantAdminGroups = LdapManagementService.extractGroupsAsList(tenantAdIntegrationState.getGroupsMappedToAdmin());
                List<String> tenantGuestGroups = LdapManagementService.extractGroupsAsList(tenantAdIntegrationState.getGroupsMappedToGuest());
                List<String> tenantAllGroups = new ArrayList<>(tenantAdminGroups);
                tenantAllGroups.addAll(tenantGuestGroups);

                // Group names are compared exactly. The first overlapping tenant ends the search,
                // and adminGroupsNotUnique tells whether the clash touches this tenant's admin
                // groups, e.g. admin [A], guest [B] against another tenant's guest [A] gives
                // unique false and adminGroupsNotUnique true.
                if (org.springframework.util.CollectionUtils.containsAny(allGroups, tenantAllGroups)) {
                    unique = false;
                    adminGroupsNotUnique = org.springframework.util.CollectionUtils.containsAny(adminGroups, tenantAllGroups);
                    break;
                }
            }

            return new CheckAdIntegrationUniquenessResponse().setUnique(unique).setAdminGroupsNotUnique(adminGroupsNotUnique);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Returns null when the settings are usable and a readable message otherwise. The checks run
     * in order: controller reachable, bind with the given credentials, at least one mapped group,
     * every mapped group exists, the user belongs to a mapped group, and no clash with another
     * tenant.
     */
    public String validateAdIntegration(AdIntegrationState adIntegrationState, String username, String password)
            throws AuthenticationServiceException {
        LdapConnection ldapConnection = null;

        try {
            String domain = adIntegrationState.getDomainName();
            String preferredDc = adIntegrationState.getPreferredDc();

            // LDAPS is not requested here, unlike the login path, which uses the domain's stored
            // LDAPS flag.
            String ldapServer = ldapManagementService.getLdapServer(domain, preferredDc, false);
            if (ldapServer == null) {
                return Lang.get("services.auth.ad.login.domain.controller.not.reachable");
            }

            alerter.l7info("services.auth.ad.validate.start", ldapServer);

            LdapAuthenticateResponse ldapAuthenticateResponse = ldapManagementService
                    .authenticate(new LdapConnectionInfo(ldapServer, domain, username, password, ldapManagementService.getFollowReferralsModeOption()));

            if (!ldapAuthenticateResponse.isSuccess()) {
                return ldapAuthenticateResponse.getReason();
            }

            ldapConnection = ldapAuthenticateResponse.getConnection();

            List<String> adminGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToAdmin());
            List<String> guestGroups = LdapManagementService.extractGroupsAsList(adIntegrationState.getGroupsMappedToGuest());
            List<String> allGroups = new ArrayList<>(adminGroups);
            allGroups.addAll(guestGroups);

            // no mapped groups - validation fails
            if (allGroups.isEmpty()) {
                return Lang.get("services.auth.ad.login.mapped.groups.empty");
            }

            // Null means the group lookup itself failed, which is reported differently from groups
            // that are merely missing.
            Set<String> allAdGroups = ldapManagementService.getAllGroups(ldapConnection, allGroups);
            if (allAdGroups == null) {
                return Lang.get("services.auth.ad.login.domain.cannot.get.groups");
            }

            alerter.l7info("services.auth.ad.validate.available.groups", StringUtils.join(allAdGroups.toArray(), ","));

            List<String> notExistingGroups = new ArrayList<>();
            // Every mapped group absent from the directory is collected, so the message lists all
            // wrong names at once.
            for (String group : allGroups) {
                if (!allAdGroups.contains(group)) {
                    notExistingGroups.add(group);
                }
            }

            if (!notExistingGroups.isEmpty()) {
                String notExistingGroupStr = StringUtils.join(notExistingGroups.toArray(), ", ");
                alerter.l7info("services.auth.ad.login.groups.incorrect", notExistingGroupStr);
                return Lang.get("services.auth.ad.login.groups.incorrect", notExistingGroupStr);
            }

            // check user is in the groups
            String userPrimaryGroup = ldapManagementService.getUserPrimaryGroup(ldapConnection);
            // A primary group match ends validation right away, so the group-membership search and
            // the cross-tenant uniqueness check below are not run in that case.
            if (userPrimaryGroup != null && (adminGroups.contains(userPrimaryGroup) || guestGroups.contains(userPrimaryGroup))) {
                return null;
            }

            Set<String> userGroups = ldapManagementService.getUserGroups(ldapConnection);

            // search for admin groups first
            User.TYPE userType = null;
            // Admin groups are tried before guest groups; the resulting type is only tested for
            // null and decides nothing else.
            if (org.springframework.util.CollectionUtils.containsAny(userGroups, adminGroups)) {
                userType = User.TYPE.ADMIN;
            } else if (org.springframework.util.CollectionUtils.containsAny(userGroups, guestGroups)) {
                userType = User.TYPE.GUEST;
            }

            if (userType == null) {
                return Lang.get("services.auth.ad.login.user.not.in.allowed.groups");
            }

            // Runs the uniqueness check for the tenant of the current context as the target of
            // this integration.
            CheckAdIntegrationUniquenessResponse response = checkAdIntegrationUniqueness(MultitenancyInfoService.getTenantIdentifier(), adIntegrationState);
            if (!response.isUnique()) {
                return Lang.get("services.auth.ad.login.groups.already.used");
            }

            return null;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        } finally {
            if (ldapConnection != null) {
                ldapConnection.close();
            }
        }
    }

    /**
     * Picks the message by priority: invalid credentials first, then unreachable controller,
     * otherwise whichever entry the map yields first; with the single entry passed in by
     * tryAdLogin this is always that entry.
     */
    private AdLoginResponse getLdapAuthenticateError(Map<LdapAuthenticateResponse.RESULT, String> ldapAuthenticateErrorMap) {
        if (ldapAuthenticateErrorMap.containsKey(LdapAuthenticateResponse.RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD)) {
            return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failOther(ldapAuthenticateErrorMap.get(LdapAuthenticateResponse.RESULT.FAIL_INVALID_USERNAME_OR_PASSWORD)));
        } else if (ldapAuthenticateErrorMap.containsKey(LdapAuthenticateResponse.RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE)) {
            return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failDomainNotReachable(ldapAuthenticateErrorMap.get(LdapAuthenticateResponse.RESULT.FAIL_DOMAIN_CONTROLLER_NOT_REACHABLE)));
        } else {
            return new AdLoginResponse().setPrematureLoginResponse(LoginResponse.failOther(ldapAuthenticateErrorMap.get(ldapAuthenticateErrorMap.keySet().iterator().next())));
        }
    }

    /**
     * Writes the text as UTF-8 to forgot_password.txt relative to the working directory, replacing
     * any earlier content instead of appending.
     */
    private void createPasswordResetFile(String securityString) throws IOException {
        File file = new File("forgot_password.txt");
        FileUtils.writeStringToFile(file, securityString, StandardCharsets.UTF_8, false);
    }

    private String createCallerId(REQUEST_TYPE requestType, String callerIpAddress) {
        return requestType.toString() + "_" + callerIpAddress;
    }

    /**
     * Passing null clears the current authentication, as logout does.
     */
    private static void applySecurityToken(Authentication auth) {
        AuthenticationInfoService.setCurrentAuth(auth);
    }

    /**
     * Only ADMIN and GUEST have a prefix; every other user type is rejected with an exception.
     */
    private String constructUserLogin(User.TYPE type, Long identifier) throws AuthenticationServiceException {
        String login;
        switch (type) {
            case ADMIN:
                login = "admin" + identifier;
                break;
            case GUEST:
                login = "guest" + identifier;
                break;
            default:
                throw new AuthenticationServiceException(Lang.get("services.auth.invalid.user.type"));
        }
        return login;
    }

    /**
     * Check the group of an user exist in the db
     *
     * @param ldapUserAccount ldapUserAccount
     */
    private User processParentGroupForUser(LdapUserAccount ldapUserAccount, ADDomain adDomain, User user) {
        // A user counts as not added when it has no id or no role, or when its state is DELETED
        // while the deleted flag is not set.
        boolean isNoneAddedUser = user.getId() == null
                || user.getRole() == null
                || (User.STATE.DELETED == user.getState() && !Boolean.TRUE.equals(user.getDeleted()));

        // user existed and still in AD system, we just need to update info
        if (!isNoneAddedUser && isLocalGroupForUserStillInADSystem(ldapUserAccount, user)) {
            alerter.l7info("services.auth.ad.login.domain.user.in.state", user.getLogin(), user.getState().toString());
            updateLocalUserProperties(user, ldapUserAccount);

            return user;
        }

        // processing for none-existed user or changed group or state
        if (user.getId() == null) {
            alerter.l7info("services.auth.ad.login.domain.user.not.existed", user.getLogin());
        } else if (isNoneAddedUser) {
            alerter.l7info("services.auth.ad.login.domain.user.is.marked.deleted", user.getLogin());
        } else {
            alerter.l7info("services.auth.ad.login.domain.user.changed.group", user.getLogin());
        }

        // New users, users marked deleted and users whose group changed all go through full group
        // resolution, which assigns group, role and tenant again.
        return processNonExistedUser(ldapUserAccount, adDomain, user);
    }

    /**
     * The stored group is kept when its SID equals the account's primary group SID exactly, or its
     * name matches any memberOf entry ignoring case.
     */
    private boolean isLocalGroupForUserStillInADSystem(LdapUserAccount ldapUserAccount, User user) {
        if (user.getAdGroup() == null) {
            return false;
        }

        ADGroup localGroup = gr.reattach(user.getAdGroup());
        if (localGroup.getSid().equals(ldapUserAccount.getPrimaryGroupSid())) {
            return true;
        }

        for (String groupName : ldapUserAccount.getMemberOf()) {
            if (groupName.equalsIgnoreCase(localGroup.getName())) {
                return true;
            }
        }

        return false;
    }


    private User processNonExistedUser(LdapUserAccount ldapUserAccount, ADDomain adDomain, User user) {
        // Names are lowercased for matching, and the primary group is added because it does not
        // always appear in memberOf.
        List<String> memberOf = ldapUserAccount.getMemberOf().stream().map(String::toLowerCase).collect(Collectors.toList());
        ADGroup primaryGroup = adGroupService.getGroupBySid(ldapUserAccount.getPrimaryGroupSid());
        if (primaryGroup != null && !memberOf.contains(primaryGroup.getName().toLowerCase())) {
            memberOf.add(primaryGroup.getName().toLowerCase());
        }

        List<ADGroup> allGroups = adGroupService.getAddedGroupsByDomain(adDomain);
        List<ADGroup> candidates = new ArrayList<>();

        // When the domain lists integrated groups, only those the user belongs to are candidates,
        // ordered by their position in that list, e.g. list "admins,guests" with membership in
        // both selects admins.
        List<String> preferredStrGroups = LdapManagementService.extractGroupsAsList(adDomain.getIntegratedGroups());
        if (!org.springframework.util.CollectionUtils.isEmpty(preferredStrGroups)) {
            alerter.l7info("services.auth.ad.login.domain.all.integrated.groups", String.join(",", preferredStrGroups));
            candidates.addAll(adGroupService.getGroupsByNames(preferredStrGroups, adDomain));
            candidates = candidates.stream()
                    .filter(g -> g != null && memberOf.contains(g.getName().toLowerCase()))
                    .sorted(Comparator.comparingInt(g -> preferredStrGroups.indexOf(g.getName().toLowerCase())))
                    .collect(Collectors.toList());

        } else {
            alerter.l7info("services.auth.ad.login.domain.no.integrated.group");
            candidates.addAll(adGroupService.getGroupsByNames(memberOf, adDomain));
            // Without integrated groups, all added groups of the domain that the user belongs to
            // are candidates; the primary group sorts first and the others by name.
            candidates = allGroups.stream()
                    .filter(Objects::nonNull)
                    .filter(g -> memberOf.contains(StringUtils.lowerCase(g.getName())))
                    .sorted((g1, g2) -> {
                        if (g1.getSid() != null && g1.getSid().equalsIgnoreCase(ldapUserAccount.getPrimaryGroupSid())) {
                            return -1;
                        }
                        if (g2.getSid() != null && g2.getSid().equalsIgnoreCase(ldapUserAccount.getPrimaryGroupSid())) {
                            return 1;
                        }
                        return StringUtils.compare(g1.getName(), g2.getName());
                    })
                    .collect(Collectors.toList());
        }

        if (!org.springframework.util.CollectionUtils.isEmpty(candidates)) {
            // The first candidate decides the user's group, role and tenant, and the user is
            // enabled and attached to the domain before saving.
            ADGroup adGroup = candidates.get(0);

            /*
             * all existed user must be marked as AD
             * and the tenant obtained from the group
             * **/
            user.setAdGroup(adGroup)
                .setRole(adGroup.getRole())
                .setTenant(adGroup.getTenant())
                .setState(User.STATE.ENABLED)
                .setAdDomain(adDomain);

            updateLocalUserProperties(user, ldapUserAccount);
            User savedUser = gr.saveAndFlush(user);

            alerter.l7info("services.auth.ad.login.domain.user.added", user.getLogin(), adGroup.getName(), adGroup.getTenant() != null ?
                    gr.reattach(adGroup.getTenant()).getUuid() : "0");

            return savedUser;
        }

        // No matching group means no local user; login then has no target user to sign in.
        return null;
    }

    private void updateLocalUserProperties(User user, LdapUserAccount ldapUserAccount) {
        // Only runs when login, display name or email differ from the directory; login and name
        // are compared ignoring case, and email uses a null-safe equality.
        if (!ldapUserAccount.getLoginName().equalsIgnoreCase(user.getLogin()) ||
                !ldapUserAccount.getDisplayName().equalsIgnoreCase(user.getFullName()) ||
                !ObjectUtils.safeEquals(ldapUserAccount.getEmail(), user.getEmail())) {
            // Names that are too long are only logged and the user keeps its stored values, so
            // login continues with the old login and name.
            if (UserRoleUtils.isNameToLong(ldapUserAccount.getLoginName(), ldapUserAccount.getDisplayName())) {
                alerter.l7warn("services.ad.username.or.name.too.long",
                        ldapUserAccount.getLoginName(), ldapUserAccount.getDisplayName(),
                        ObjectUtils.firstNonNull(ldapUserAccount.getSid(), ""));
            } else {
                alerter.l7info("services.ad.sync.user.change.info",
                        user.getSid(), user.getLogin(), ldapUserAccount.getLoginName().toLowerCase(),
                        user.getFullName(), ldapUserAccount.getDisplayName(),
                        user.getEmail(), ldapUserAccount.getEmail());

                // The login is stored lowercased, so later case-insensitive lookups find it
                // however the directory spells it.
                user.setLogin(ldapUserAccount.getLoginName().toLowerCase())
                        .setFullName(ldapUserAccount.getDisplayName())
                        .setEmail(ldapUserAccount.getEmail());
            }
        }
    }

    /**
     * Runs as the master system user so any user's tenant can be read. A user without a tenant
     * yields "0", which the multitenancy checks receive like any other UUID.
     */
    @SuppressWarnings("unchecked")
    private String getTenantUuid(User user) {
        return (String) new RunAsClosure() {

            @Override
            public <T> T execute() throws Exception {
                if (user.getTenant() != null) {
                    return (T) gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            Tenant tenant = gr.reattach(user.getTenant());
                            return (T) tenant.getUuid();
                        }
                    });
                }
                return (T) "0";
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Expiration date of code is 10 minutes for login.
     * Expiration date of code is 30 minutes for setup & configure.
     *
     * @param emailAddress emailAddress
     * @param useLoginTemplate true if random generated key code sent for login
     * @throws AuthenticationServiceException Exception
     */
    public void sendRandomKeyCodeToEmail(String emailAddress, boolean useLoginTemplate) throws AuthenticationServiceException {
        try {
            String subject = Lang.get("services.auth.login.email.twofa.subject");
            // The code is generated from the email address; isPassCodeValid later checks it
            // against the same address.
            String keyCode = TwofaUtils.generatePassCodeForEmail(emailAddress);
            String message;
            // The 10 and 30 are only values placed in the message text.
            if (useLoginTemplate) {
                message = Lang.get("services.auth.login.email.twofa", keyCode, 10L);
            } else {
                message = Lang.get("services.auth.pass.code.twofa", keyCode, 30L);
            }

            SendEmailRequest smr = new SendEmailRequest().setMessage(message).setSubject(subject).setTo(emailAddress);
            emailService.sendEmail(smr);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Check key code is expired.
     *
     * @param email   email
     * @param passCode passCode
     * @return boolean
     * @throws AuthenticationServiceException Exception
     */
    public boolean isPassCodeValid(String email, String passCode) throws AuthenticationServiceException {
        try {
            // A code is valid only for the same email and within the
            // TIMEOUT_VERIFY_EMAIL_MILLISECONDS window; any failure in the check is wrapped.
            return TwofaUtils.checkPassCodeFromEmail(passCode, email, CommonConstants.TIMEOUT_VERIFY_EMAIL_MILLISECONDS);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public void markEmailVerifiedForLoggedUser(boolean isPrimaryEmail, String email) throws AuthenticationServiceException {
        try {
            // getLoggedUser may return null when nobody is signed in, and that null is passed on
            // to markEmailVerified as is.
            User loggedUser = getLoggedUser();
            userService.markEmailVerified(loggedUser, isPrimaryEmail, email);
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public User getOldestMasterTenantUserWithEmail() throws AuthenticationServiceException {
        try {
            return userService.getOldestMasterTenantUserWithEmail();
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    @RunAsMasterTenant
    public User getSystemUser() throws AuthenticationServiceException {
        try {
            // Returns the first user of type SYSTEM in the order the service lists them, or null
            // when none exists.
            List<User> users = userService.getByType(User.TYPE.SYSTEM);
            return users != null && !users.isEmpty() ? users.get(0) : null;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * Signs the user in directly with a NOT_REQUIRED token. It skips throttling, password, tenant
     * and account checks, and does not update the first-login time or the login count.
     */
    public LoginResponse loginWithoutTwoFa(User user) throws AuthenticationServiceException {
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
        String userTenantUuid = getTenantUuid(user);

        boolean isFirstLogin = user.isFirstLogin();
        boolean isConfigured = true;

        DateTime tokenTimestamp = isFirstLogin ? now : user.getFirstLogin();
        UserAuthenticationToken token = ManageSecurityTokenOperation.collectSecurityTokensFrom(user, userTenantUuid, tokenTimestamp,
                role, UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);

        // The token is installed before UserInfo is fetched, so the returned info describes this
        // user.
        applySecurityToken(token);

        final UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();

        // Master-tenant users in multitenant mode skip the configuration check and are always
        // reported as configured.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant(userTenantUuid)) {
            ProductConfigurationResponse confResponse;
            try {
                confResponse = (ProductConfigurationResponse) new RunAsClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        return (T) configurationInfoService.getProductConfiguration();
                    }
                }.runAsSystem(userTenantUuid);
            } catch (Exception e) {
                // A failure while loading the configuration is rethrown as a new
                // AuthenticationServiceException without the original cause attached.
                throw new AuthenticationServiceException();
            }
            isConfigured = confResponse.areMandatoryConfigured();
        }

        return LoginResponse.success(isFirstLogin, ui, isConfigured);
    }

    /**
     * Get loginName full format: simplename@domain.
     * Loop through ad domain list to get information.
     * If one domain match so the others don't care.
     *
     * @param loginName loginName
     * @return the domain containing the login name, or null if none does
     */
    private ADDomain getDomainContainLoginName(String loginName) throws AuthenticationServiceException {
        try {
            // The name is first brought into UPN form, which is what the principal-name filter
            // below searches for.
            loginName = userService.getLoginNameWithActiveDirectoryUpnFormat(loginName);
            // Disabled domains are searched as well as enabled ones, so an account in a disabled
            // domain still resolves to that domain.
            List<ADDomain> adDomainList = adDomainService.getDomainByStates(
                    Arrays.asList(ADDomain.STATE.ENABLED, ADDomain.STATE.DISABLED));

            for (ADDomain domain : adDomainList) {
                // Each domain is tried with its stored service account. Unreachable domains and
                // failed binds are skipped silently, and the first domain whose search finds the
                // UPN wins.
                String ldapServer = ldapManagementService.getLdapServer(domain.getDomainName(), domain.getPreferredDc(), domain.isUseLdaps());
                if (ldapServer == null) {
                    continue;
                }

                LdapAuthenticateResponse ldapAuthenticateResponse = ldapManagementService
                        .authenticate(new LdapConnectionInfo(ldapServer, domain.getDomainName(), domain.getUserName(),
                                domain.getPassword(), ldapManagementService.getFollowReferralsModeOption()));

                if (ldapAuthenticateResponse.isSuccess()) {
                    LdapConnection ldapConnection = ldapAuthenticateResponse.getConnection();
                    try {
                        List<LdapUserAccount> users = ldapManagementService
                                .getUsers(ldapConnection, ldapManagementService.getFullUserDataFunction(),
                                        ldapManagementService.buildStringUserPrincipalNameFilter(loginName, null),
                                        ldapManagementService.buildFullAttributesForUser());

                        if (users.size() > 0) {
                            return domain;
                        }
                    } finally {
                        if (ldapConnection != null) {
                            ldapConnection.close();
                        }
                    }
                }
            }

            return null;
        } catch (Throwable t) {
            throw new AuthenticationServiceException(t);
        }
    }
}
