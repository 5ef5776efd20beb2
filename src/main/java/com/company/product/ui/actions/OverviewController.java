/*
 * Renders the overview page through the shared handleGetIndex. First, for a logged-in user on a
 * local tenant, it creates and sends a CRM bundle when the registration service says one is ready.
 */
package com.company.product.ui.actions;

import com.company.product.services.authentication.user.model.User;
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
@RequestMapping(value = "/overview")
public class OverviewController extends AbstractController {

	@Autowired
	private RegistrationService registrationService;

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		try {
			final User user = authenticationService.getLoggedUser();
			// Remote tenants and requests without a logged-in user skip the CRM bundle.
			if (user != null && !MultitenancyInfoService.isRemoteTenant()) {
				if (registrationService.isReadyToSendCrmBundle(user, true)) {
					registrationService.createAndSendCrmBundle(user, true);
				}
			}
		} catch (final Exception e) {
			alerter.error(e);
		}
		// This controller adds no security headers or access check of its own before calling
		// handleGetIndex.
		return handleGetIndex(locale, "overviewView", response);
	}
}
