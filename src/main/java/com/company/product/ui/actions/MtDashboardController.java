/*
 * Renders the multitenancy dashboard and rejects the request when multitenancy mode is off. After
 * the pending two-factor check, it may create and send a CRM bundle for the logged-in user and
 * report any failure without stopping. The licence property ALLOW_NEW_MSP_CONSOLE then picks the
 * new or the classic dashboard view.
 */
package com.company.product.ui.actions;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationService;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/mt")
public class MtDashboardController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);

		if (!MultitenancyInfoService.isMultitenancyModeEnabled()) {
			// An IllegalArgumentException is thrown here rather than the AccessDeniedException
			// used by the other pages.
			throw new IllegalArgumentException(Lang.get("common.no.mt"));
		}

		LicensingStateDto stateSnapshot = getLicensingStateDto();
		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot);
		}

		// Errors while sending the bundle are caught and reported so the dashboard still loads;
		// the bundle is built with false here, where the overview page passes true.
		try {
			final User user = authenticationService.getLoggedUser();
			if (user != null && registrationService.isReadyToSendCrmBundle(user, false)) {
				registrationService.createAndSendCrmBundle(user, false);
			}
		} catch (final Exception e) {
			alerter.error(e);
		}

		// The property defaults to false, so when it is unset the classic mtDashboardView is
		// shown.
		if (licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false)) {
			return modelAndViewFactory.create("mtNewDashboardView", false, null, stateSnapshot);
		} else {
			return modelAndViewFactory.create("mtDashboardView", false, null, stateSnapshot);
		}
	}
}
