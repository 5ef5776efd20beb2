/*
 * Serves the /bmrCreateBootableMedia page with the same sequence as handleGetIndex: security
 * headers, tenant view check, licensing snapshot, the two-factor pending view, and otherwise
 * bmrCreateBootableMediaView.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/bmrCreateBootableMedia")
public class BmrCreateBootableMediaController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response, HttpServletRequest request) {
        addSecurityHeaders(response::addHeader);

        if (!AuthenticationInfoService.canViewTenant()) {
            throw new AccessDeniedException(Lang.get("common.no.access"));
        }

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        if (isTwoFaLoginPending()) {
            return getTwoFaLoginPendingView(stateSnapshot);
        }

        // CollectionUtils.map() with no entries is passed as the model here, where handleGetIndex
        // passes null.
        return modelAndViewFactory.create("bmrCreateBootableMediaView", false, CollectionUtils.map(), stateSnapshot);
    }
}
