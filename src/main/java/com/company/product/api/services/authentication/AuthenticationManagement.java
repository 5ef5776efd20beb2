/*
 * Declares the account and session calls: checks of login and email uniqueness, login with an
 * optional second factor, queries on the current session, logout, default credentials and
 * credential reset. Every method declares the checked AuthenticationManagementException. The
 * result enums point to follow-up calls: a LoginResponseDto.RESULT of REQUEST_LOGIN_TWO_FA is
 * answered through loginTwoFa with a key code, and REQUEST_SETUP_TWO_FA through
 * verifyTwoFaTotpSetup. A reset runs in two calls, initiateUserCredentialsReset and then
 * resetUserCredentials.
 */
package com.company.product.api.services.authentication;

import com.company.product.api.services.authentication.call.LoginTwoFaRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupRequest;
import com.company.product.api.services.authentication.call.VerifyTwoFaTotpSetupResponse;
import com.company.product.api.services.authentication.dto.AuthProposeLoginResponseDto;
import com.company.product.api.services.authentication.dto.ConfigureDefaultCredentialsDto;
import com.company.product.api.services.authentication.dto.FinishUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.InitiateUserCredentialsResetResponseDto;
import com.company.product.api.services.authentication.dto.LoginResponseDto;
import com.company.product.api.services.authentication.dto.UserDto;

import java.util.HashMap;

/**
 * Remoting API of the AuthenticationManagement action; AuthFacade implements it.
 */
public interface AuthenticationManagement {

    AuthProposeLoginResponseDto proposeUserLogin() throws AuthenticationManagementException;

    boolean checkUserLoginUniqueness(Long userId, String login) throws AuthenticationManagementException;

    boolean checkUserEmailUniqueness(Long userId, String email) throws AuthenticationManagementException;

    boolean canAccessUsersRolePage() throws AuthenticationManagementException;

    /**
     * rememberMe is a boxed Boolean, so null is a possible argument; the response can report
     * refusal through its RESULT and its canTry counters.
     */
    LoginResponseDto login(String username, String password, Boolean rememberMe) throws AuthenticationManagementException;

    boolean isLogged() throws AuthenticationManagementException;

    UserDto getLoggedUser() throws AuthenticationManagementException;

    String getLoggedUserContactEmails() throws AuthenticationManagementException;

    void logoutCurrentUser() throws AuthenticationManagementException;

    void configureDefaultCredentials(ConfigureDefaultCredentialsDto request) throws AuthenticationManagementException;

    /**
     * InitiateUserCredentialsResetResponseDto has no token field, so the token later passed to
     * resetUserCredentials does not come from this return value.
     */
    InitiateUserCredentialsResetResponseDto initiateUserCredentialsReset(String searchString, boolean preferFile) throws AuthenticationManagementException;

    FinishUserCredentialsResetResponseDto resetUserCredentials(String token) throws AuthenticationManagementException;

    boolean canAutoLogout() throws AuthenticationManagementException;

    void sendKeyCodeToEmail(String email) throws AuthenticationManagementException;

    VerifyTwoFaTotpSetupResponse verifyTwoFaTotpSetup(VerifyTwoFaTotpSetupRequest request) throws AuthenticationManagementException;

    LoginResponseDto loginTwoFa(LoginTwoFaRequest request) throws AuthenticationManagementException;

    /**
     * Returns a mutable HashMap of string pairs whose keys this interface does not define.
     */
    HashMap<String, String> getQRCode(String email, String name) throws AuthenticationManagementException;

    boolean verifyEmailByPassCode(String email, String passCode, boolean isPrimaryEmail) throws AuthenticationManagementException;

    void sendKeyCodeToLogin(String email) throws AuthenticationManagementException;

    void sendKeyCodeToVerifyEmail(String email) throws AuthenticationManagementException;

    /**
     * Takes no credentials, so it relies on the state of the caller's current session.
     */
    LoginResponseDto loginWithoutTwoFa() throws AuthenticationManagementException;

    boolean isRememberMeSession() throws AuthenticationManagementException;
}
