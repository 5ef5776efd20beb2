/*
 * Serves the /configuration page. Besides the common tenant check, it also requires
 * configuration-page access for the master tenant, then follows the usual snapshot and two-factor
 * steps. Before rendering, for a logged-in user on a local tenant whose CRM bundle is ready, it
 * sends that bundle and a product usage bundle and schedules the next CRM send in 24 hours. Any
 * failure in that step is only reported, so the page still renders.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.registration.core.RegistrationService;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/configuration")
public class ConfigurationController extends AbstractController {

    @Autowired
    private RegistrationService registrationService;
    @Autowired
    private ProductUsageService productUsageService;

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        // Both access checks throw the same AccessDeniedException, so a caller cannot tell which
        // one failed.
        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        if (!AuthenticationInfoService.canAccessConfigurationPageForMasterTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        try {
            User user = authenticationService.getLoggedUser();
            // The conditions are evaluated left to right and stop early, so registrationService is
            // not consulted for a null user or a remote tenant.
            if (user != null &&
                    !MultitenancyInfoService.isRemoteTenant() &&
                    registrationService.isReadyToSendCrmBundle(user, false)) {

                // The three calls run in order; if one throws, the later ones are skipped and the
                // exception goes to the alerter.
                registrationService.createAndSendCrmBundle(user, false);
                productUsageService.sendProductUsageBundle(false);
                registrationService.scheduleSendCrmBundleIn24h(user);
            }
        } catch (Exception e) {
            alerter.error(e);
        }

        return modelAndViewFactory.create("configurationView", false, null, stateSnapshot);
    }
}
