/*
 * Serves the login page and sends users who are already authenticated back to the root. For
 * everyone else it gathers, for the client's call identifier, whether a password or 2FA login may
 * be tried now, with failed attempts and remaining wait time. It also gathers whether default
 * credentials are usable, the BMR request parameters, registration state, EC2 detection and EULA
 * settings. These go into the login view's model. The login-limit state is serialized with a
 * shared Gson instance; the BMR info goes through encodeObject.
 */
package com.company.product.ui.actions;

import com.company.product.api.hypervisors.physical.bmr.dto.BmrModeInfoDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.authentication.dto.CanTryResponseDto;
import com.company.product.direct.WrappedHttpRequestImpl;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.core.call.CanTryResponse;
import com.company.product.services.authentication.core.call.CanUseDefaultCredentialsResponse;
import com.company.product.services.registration.core.RegistrationService;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.ui.SessionBindingListener;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/login")
public class LoginController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;

	@Autowired
	private ConfigurationInfoService configurationInfoService;

	@Autowired
	private SessionBindingListener sessionBindingListener;

	/**
	 * One Gson serializer, built once from SerializationUtils, is shared by all requests to write
	 * the canLogin JSON.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer().create();

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// An anonymous token still counts as not logged in, so anonymous visitors see the form
		// rather than a redirect.
		if (auth != null && auth.isAuthenticated() && !(auth instanceof AnonymousAuthenticationToken)) {
			return new ModelAndView("redirect:/");
		} else {
			addSecurityHeaders(response::addHeader);

			Pair<CanTryResponseDto, CanUseDefaultCredentialsResponse> loginAttemptState = collectLoginAttemptState(request, response);
			BmrModeInfoDto bmrModeInfoDto = getBmrModeInfoDto(request);
			boolean registerAccountCompleted = registrationService.isRegisterAccountCompleted();
			// The EC2 check is on only when a local EC2 instance id is found, that is, when it is
			// not null.
			boolean validateAwsEc2Instance = configurationInfoService.getLocalEc2InstanceId() != null;
			boolean forceUserToAgree = isForceUserToAgree();

			// credentialsConfigured is the negation of the default-credentials check, and mode is
			// "BMR" only when BMR info was built. This view is created with true and a null
			// licensing state, unlike the other pages.
			return modelAndViewFactory.create("loginView", true, CollectionUtils.map(
					"credentialsConfigured", !loginAttemptState.getTwo().isPossible(),
					"defaultLogin", null,
					"eulaMustAgree", forceUserToAgree,
					"mustRegisterProduct", !registerAccountCompleted,
					"validateAwsEc2Instance", validateAwsEc2Instance,
					"canLogin", gson.toJson(loginAttemptState.getOne()),
					"mode", bmrModeInfoDto == null ? null : "BMR",
					"bmrModeInfo", DefaultModelAndView.encodeObject(bmrModeInfoDto),
					"loginMustToAgreeEula", licensingService.getLicenseType().equals(LicensingConstants.TYPE.BACKUP_AS_A_SERVICE)), null);
		}
	}

	/**
	 * Returns null unless the mode parameter equals "BMR" ignoring case; "bmr" matches, and a
	 * missing parameter gives null. The mpwd and infos parameters are copied as they are.
	 */
	private static BmrModeInfoDto getBmrModeInfoDto(HttpServletRequest request) {
		BmrModeInfoDto bmrModeInfoDto = null;
		// Check if it is BMR mode
		if ("BMR".equalsIgnoreCase(request.getParameter("mode"))) {
			bmrModeInfoDto = new BmrModeInfoDto()
					.setMpwd(request.getParameter("mpwd"))
					.setInfos(request.getParameter("infos"));
		}

		return bmrModeInfoDto;
	}

	private Pair<CanTryResponseDto, CanUseDefaultCredentialsResponse> collectLoginAttemptState(HttpServletRequest request, HttpServletResponse response) {
		// The client address from the request goes into a CallMetadata, whose call identifier
		// scopes both login-limit queries below.
		String addressFromRequest = ExtDirectWebUtils.getAddressFromRequest(new WrappedHttpRequestImpl(request));
		CallMetadata cm = new CallMetadata(request, response, addressFromRequest);
		CanUseDefaultCredentialsResponse cuad;
		CanTryResponse canTryResponse;
		try {
			cuad = authenticationService.canUseDefaultCredentials();
			canTryResponse = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN, cm.getCallIdentifier());
		} catch (AuthenticationServiceException e) {
			canTryResponse = new CanTryResponse(false, 0, 0);
			cuad = new CanUseDefaultCredentialsResponse();
			alerter.error(e);
		}

		// isLogin comes from the session listener, not from the limit check; the other fields copy
		// the password-login limit state.
		CanTryResponseDto canTryResponseDto = new CanTryResponseDto()
				.setIsLogin(sessionBindingListener.isLoggedIn())
				.setIsPossible(canTryResponse.isPossible())
				.setFailedAttempts(canTryResponse.getFailedAttempts())
				.setWaitTimeLeft(canTryResponse.getSecondsLeft());

		// The 2FA limit query runs after the try block and for the same call identifier, so its
		// result is added to the same DTO.
		final CanTryResponse canTryResponse2fa = authenticationService.canRequest(AuthenticationService.REQUEST_TYPE.LOGIN_2FA, cm.getCallIdentifier());

		canTryResponseDto.setIsPossible2fa(canTryResponse2fa.isPossible())
				.setFailedAttempts2fa(canTryResponse2fa.getFailedAttempts())
				.setWaitTimeLeft2fa(canTryResponse2fa.getSecondsLeft());

		// One holds the limit state for the view's canLogin JSON; two holds the
		// default-credentials result used for credentialsConfigured.
		return new ImmutablePair<>(canTryResponseDto, cuad);
	}

	/**
	 * Returns true if the EULA has to be agreed to and has not been agreed to yet
	 * @return true if user has to agree eula terms
	 */
	private boolean isForceUserToAgree() {
		boolean forceUserToAgree = false;
		// Both settings default to false when unset, so the EULA is forced only if must.agree is
		// true and agreed is false.
		boolean mustAgree = settingsService.getBooleanValue("system.licensing.eula.must.agree", false);
		if (mustAgree) {
			boolean agreed = settingsService.getBooleanValue("system.licensing.eula.agreed", false);
			if (!agreed) {
				forceUserToAgree = true;
			}
		}
		return forceUserToAgree;
	}
}
