/*
 * Runs the second step of a sign-in under a per-caller attempt throttle. It first checks that the
 * session token is still waiting for the second factor and loads that token's user. It then checks
 * the code against the authenticator, the mail codes and the backup codes. On a match the pending
 * token is replaced with the user's full permissions, a login event is raised, and the response
 * carries the current user info and whether the tenant's mandatory configuration is done. A wrong
 * code raises a warning event, and every exception reaches the caller wrapped in
 * AuthenticationServiceException.
 */
package com.company.product.services.authentication.core.operations;

import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.RequestThrottlingService;
import com.company.product.services.authentication.core.call.LoginResponse;
import com.company.product.services.authentication.core.call.LoginWithTwoFaRequest;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.events.UserLoginEvent;
import com.company.product.services.authentication.events.UserLoginFailedEvent;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.model.TwoFaInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The second step of a sign-in. The session's token is waiting for the second factor; the code is
 * the authenticator app's current code, a code mailed in the last ten minutes to one of the user's
 * addresses, or one of the user's unused backup codes (which is then used up). On success the
 * token gets the user's permissions.
 */
@Component
public class LoginWithTwoFaOperation {

    /**
     * Ten minutes. It is passed as the age limit to the mail code check, and stays below the
     * thirty minutes after which TwofaUtils drops codes anyway.
     */
    private static final long MAIL_CODE_VALIDITY_MS = 10 * 60_000L;

    @Autowired
    private UserService userService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private RequestThrottlingService requestThrottlingService;

    @Autowired
    private AuthenticationInfoService authenticationInfoService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @RunAsMasterTenant
    public LoginResponse loginWithTwoFa(LoginWithTwoFaRequest request) throws AuthenticationServiceException {
        // The throttle key is the request type name, an underscore and the caller identifier, so
        // second-factor attempts are counted under their own key for each caller.
        String callerId = AuthenticationService.REQUEST_TYPE.LOGIN_2FA.name() + "_" + request.getCallerIdentifier();
        // Stays false on every early return and every exception, so finishAttempt records a
        // failure unless a code was verified.
        boolean success = false;
        try {
            RequestThrottlingService.BeginAttemptResponse attempt = requestThrottlingService.beginAttempt(callerId);
            if (!attempt.isOk()) {
                // A refused attempt is answered in one of two ways: as a blocked wait when the
                // attempt limit is reached, and as already in progress for any other refusal.
                return attempt.getResult() == RequestThrottlingService.RESULT.ATTEMPT_REACHED
                        ? LoginResponse.failBlockedWait(Lang.get("services.auth.failed.attempts"))
                        : LoginResponse.failOther(Lang.get("services.auth.failed.in.progress"));
            }
            try {
                UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
                // Only a token that is still PENDING and bound to a user id may go on; a token
                // that is already logged in, or that never needed the factor, is refused.
                if (token == null || token.getTwoFaLoginStatus() != UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING
                        || token.getAccountInfo().getUserId() == null) {
                    return LoginResponse.failOther(Lang.get("services.auth.login.twofa.not.pending"));
                }

                User user = userService.getById(token.getAccountInfo().getUserId());
                // A user without second-factor data cannot be checked, so it gets the same generic
                // invalid-login answer.
                if (user == null || user.getTwoFaInfo() == null) {
                    return LoginResponse.failOther(Lang.get("services.auth.login.invalid"));
                }

                // A wrong code is reported as a warning event with the user's login and the
                // reason, and counts as a failed attempt.
                if (!verifyKeyCode(user, request.getKeyCode())) {
                    String reason = Lang.get("services.auth.login.twofa.invalid.code");
                    alerter.eventWarning(EventConstants.SOURCE.AUTH, new UserLoginFailedEvent(user.getLogin(), null, reason));
                    return LoginResponse.failOther(reason);
                }

                // Set before the token is replaced, so the attempt counts as a success even if a
                // later step throws.
                success = true;
                // Done before the user info is read below, so that read happens against the
                // upgraded token.
                applyTwoFaLoggedStateToCurrentlyLoggedUser(user);
                alerter.eventInfo(EventConstants.SOURCE.AUTH, new UserLoginEvent(user.getLogin(), request.getSourceHost()));

                UserInfo userInfo = authenticationInfoService.getLoggedUserInfoCurrent();
                return LoginResponse.success(user.isFirstLogin(), userInfo, isProductConfigured(token.getAccountInfo().getTenantIdentifier()));
            } finally {
                // Every attempt that began is closed here, including the early returns and thrown
                // exceptions.
                requestThrottlingService.finishAttempt(callerId, success);
            }
        } catch (Throwable t) {
            // Wraps throttling, lookup and verification errors alike.
            throw new AuthenticationServiceException(t);
        }
    }

    /**
     * When the session's user is the given user, its token gets the user's permissions with the
     * second factor given.
     */
    @RunAsMasterTenant
    public void applyTwoFaLoggedStateToCurrentlyLoggedUser(User user) {
        UserAuthenticationToken current = AuthenticationInfoService.getUserAuthentication();
        // Does nothing unless the thread's current token belongs to this very user, so a call for
        // another user leaves the current token untouched.
        if (current == null || !user.getId().equals(current.getAccountInfo().getUserId())) {
            return;
        }
        // A user without a role gets a token with only the default permissions that every user
        // has.
        Role role = user.getRole() != null ? gr.reattach(user.getRole()) : null;
        // The tenant and creation time are copied from the current token, so only the permissions
        // and the second-factor state change.
        AuthenticationInfoService.setCurrentAuth(ManageSecurityTokenOperation.collectSecurityTokensFrom(user,
                current.getAccountInfo().getTenantIdentifier(), current.getTokenCreated(), role,
                UserAuthenticationToken.TWO_FA_LOGIN_STATUS.LOGGED_IN));
    }

    /**
     * Tries three kinds of code in order: the authenticator code, then mail codes for the main and
     * the alternative address, then backup codes. The first match wins, so a code that already
     * matched an earlier kind never uses up a backup code. A blank code always fails.
     */
    private boolean verifyKeyCode(User user, String keyCode) throws Exception {
        if (StringUtils.isBlank(keyCode)) {
            return false;
        }
        // Surrounding spaces are dropped, so a pasted " 123456 " still matches "123456".
        String code = keyCode.trim();
        TwoFaInfo twoFaInfo = user.getTwoFaInfo();

        // Only the current 30 second step is compared, so a code from the step before no longer
        // matches.
        if (twoFaInfo.getSecretKey() != null && code.equals(TwofaUtils.getTotpCode(twoFaInfo.getSecretKey()))) {
            return true;
        }

        for (String email : new String[]{user.getEmail(), user.getAlternativeEmail()}) {
            // A blank address is skipped; a match uses up that address's mail code.
            if (StringUtils.isNotBlank(email) && TwofaUtils.checkPassCodeFromEmail(code, email, MAIL_CODE_VALIDITY_MS)) {
                return true;
            }
        }

        if (twoFaInfo.getBackupCodes() != null) {
            // Backup codes are stored as one comma-separated string. They are copied into an
            // ArrayList because the list from Arrays.asList cannot shrink. For example, "a1,b2,c3"
            // with the code "b2" leaves "a1,c3".
            List<String> backupCodes = new ArrayList<>(Arrays.asList(twoFaInfo.getBackupCodes().split(",")));
            // remove drops only the first equal entry, so a code listed twice still matches once
            // more.
            if (backupCodes.remove(code)) {
                // The shortened list is written back to the user's second-factor data before
                // success is returned, so this backup code cannot match again.
                twoFaInfo.setBackupCodes(String.join(",", backupCodes));
                gr.save(user);
                return true;
            }
        }
        return false;
    }

    private boolean isProductConfigured(String tid) throws Exception {
        // In multitenant mode the master tenant always counts as configured.
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(tid)) {
            return true;
        }
        // Any other tenant's configuration is read through RunAsClosure.runAsSystem for that
        // tenant.
        ProductConfigurationResponse configuration = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) configurationInfoService.getProductConfiguration();
            }
        }.runAsSystem(tid);
        return configuration.areMandatoryConfigured();
    }
}
