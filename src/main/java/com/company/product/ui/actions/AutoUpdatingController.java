/*
 * Serves /autoUpdating: it adds the security headers, loads the licensing snapshot and renders
 * autoUpdatingView, without the tenant access and two-factor checks that the inherited
 * handleGetIndex performs.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/autoUpdating")
public class AutoUpdatingController extends AbstractController {

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
        addSecurityHeaders(response::addHeader);

        LicensingStateDto stateSnapshot = getLicensingStateDto();

        // The second argument is true here, as in the two-factor error view, while the regular
        // pages pass false.
        return modelAndViewFactory.create("autoUpdatingView", true, null, stateSnapshot);
    }
}
