/*
 * Renders the monitoring page for users who may view the tenant. The licensing state comes from
 * the MSP preload service for remote tenants and from licensing management otherwise. On a local
 * tenant whose licence blocks monitoring, it returns the overview page instead.
 */
package com.company.product.ui.actions;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.licensing.LicensingManagementException;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@AllArgsConstructor
@RequestMapping(value = "/monitoring")
public class MonitoringController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);

		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}

		// The snapshot stays null when the licensing lookup throws; the error goes to the alerter
		// and the view is built without it.
		LicensingStateDto stateSnapshot = null;
		try {
			stateSnapshot = MultitenancyInfoService.isRemoteTenant() ? mspPreLoadService.getStateSnapshot() : licensingManagement.getStateSnapshot();
		} catch (LicensingManagementException e) {
			alerter.error(e);
		}

		// Since && binds tighter than ||, a local tenant falls back when the licence is expired
		// and its grace period has ended, or when MONITORING_CAN_CREATE is not allowed (default
		// false). For example, an expired licence still in grace with monitoring allowed reaches
		// monitoringView. Remote tenants never fall back.
		if ((licensingService.isExpiredLicense() && licensingService.isGracePeriodModeEnded() ||
				!licensingService.canDo(LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, false)) && !MultitenancyInfoService.isRemoteTenant()) {
			return handleGetIndex(locale, "overviewView", response);
		}
		return modelAndViewFactory.create("monitoringView", false, null, stateSnapshot);
	}
}
