/*
 * Shared base for the page controllers: it holds the injected services they use and implements the
 * common way of serving a page. A request first gets the security headers and must then pass the
 * tenant view check. It then loads a licensing snapshot and goes to the error view while a
 * two-factor login is pending; otherwise the requested view is built with that snapshot. The
 * static header helpers write through an AddHeaderAware callback, so the same headers can be
 * either added or set, depending on the response type.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.LicensingManagement;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.util.web.AddHeaderAware;
import com.company.product.direct.server.util.web.HttpHeaderUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msp.msp.core.MspPreLoadService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.utils.ModelAndViewFactory;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.filters.ExpiresFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractController {
    @Autowired
    protected ModelAndViewFactory modelAndViewFactory;
    @Autowired
    protected LicensingManagement licensingManagement;
    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected LicensingService licensingService;
    @Autowired
    protected MspPreLoadService mspPreLoadService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Headers are added before the access check, so a denied response still carries them. The
     * snapshot is loaded before the two-factor check because the pending view needs it too, and it
     * is null if loading failed.
     */
    protected ModelAndView handleGetIndex(Locale locale, String targetView, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        return modelAndViewFactory.create(targetView, false, null, stateSnapshot);
    }

    /**
     * A missing authentication counts as not pending, so such a request falls through to the
     * normal view.
     */
    protected boolean isTwoFaLoginPending() {
        UserAuthenticationToken token = AuthenticationInfoService.getUserAuthentication();
        return token != null
                && token.getTwoFaLoginStatus() == UserAuthenticationToken.TWO_FA_LOGIN_STATUS.PENDING;
    }

    protected ModelAndView getTwoFaLoginPendingView(LicensingStateDto stateSnapshot) {
        return modelAndViewFactory.create("error", true, null, stateSnapshot);
    }

    /**
     * Remote tenants read the snapshot from the preload service, all others from licensing
     * management. A LicensingManagementException is reported to the alerter and yields null, which
     * callers pass on to the view factory unchanged.
     */
    protected LicensingStateDto getLicensingStateDto() {
        LicensingStateDto stateSnapshot = null;

        try {
            stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
        } catch (LicensingManagementException e) {
            alerter.error(e);
        }

        return stateSnapshot;
    }

    protected static void addSecurityHeaders(AddHeaderAware response) {
        addContentSecurityPolicyHeaderCustom(response);
        HttpHeaderUtils.addStrictTransportSecurityHeader(response);
        HttpHeaderUtils.addXssProtectionHeaders(response);
    }

    /**
     * Takes a plain Object and tests its type. The ExpiresFilter wrapper is tested first.
     * setHeader replaces any existing value rather than adding a second one, and an object of
     * neither type gets no headers.
     */
    public static void setDefaultHeaders(Object response) {
        if (response instanceof ExpiresFilter.XHttpServletResponse) {
            addSecurityHeaders((name, value) ->
                    ((ExpiresFilter.XHttpServletResponse) response).setHeader(name, value));
        } else if (response instanceof HttpServletResponse) {
            addSecurityHeaders((name, value) ->
                    ((HttpServletResponse) response).setHeader(name, value));
        }
    }

    /**
     * The nonce comes from the current call context and is placed in script-src, so inline scripts
     * run only when they carry that same nonce. Framing is limited to the same origin, object-src
     * is 'none' and base-uri is 'none'.
     */
    private static void addContentSecurityPolicyHeaderCustom(AddHeaderAware response) {
        String nonce = CallContext.getNonce();
        String cspValue = "default-src 'self';script-src 'self' 'unsafe-eval' 'nonce-" + nonce + "' https://www.vendor.example *.zopim.com *.zdassets.com *.zendesk.com;style-src 'self' 'unsafe-inline' https://www.vendor.example *.zopim.com *.zdassets.com *.zendesk.com;img-src 'self' data: https://www.vendor.example *.zopim.com *.zdassets.com *.zendesk.com;connect-src 'self' wss://widget-mediator.zopim.com https://www.vendor.example *.zdassets.com *.zendesk.com;media-src 'self' https://static.zdassets.com;frame-ancestors 'self';object-src 'none'; base-uri 'none';";
        response.addHeader("Content-Security-Policy", cspValue);
    }

}
