/*
 * Renders the job dashboard page for users who may view the tenant. After the access check it
 * loads the licensing state and, if a two-factor login is still pending, returns the pending view
 * instead. Otherwise it reads the replica and recovered VM suffix settings and passes them,
 * encoded, to the view along with the licensing state.
 */
package com.company.product.ui.actions;

import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/main")
public class JobDashboardController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(Locale locale, HttpServletResponse response) {
		// Headers are added before the access check, so a denied response carries them too.
		addSecurityHeaders(response::addHeader);
		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}

		// The snapshot is taken before the two-factor check because the pending view needs it as
		// well.
		LicensingStateDto stateSnapshot = getLicensingStateDto();
		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot);
		}

		// The setting is read inside a RunAsClosure run through runAsMasterSystemNoException, and
		// the result is cast to String, so a non-String value would fail with ClassCastException.
		String jobReplicaVmSuffix = (String) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) settingsService.getValue("system.job.replica.vm.suffix");
			}
		}.runAsMasterSystemNoException();

		String jobRecoveredVmSuffix = (String) new RunAsClosure() {
			@Override
			public <T> T execute() throws Exception {
				return (T) settingsService.getValue("system.job.recovered.vm.suffix");
			}
		}.runAsMasterSystemNoException();

		// Each suffix goes through DefaultModelAndView.encodeObject before it reaches the model.
		return modelAndViewFactory.create("jobDashboardView", false, CollectionUtils.map("jobReplicaVmSuffix", DefaultModelAndView.encodeObject(jobReplicaVmSuffix),
				"jobRecoveredVmSuffix", DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)), stateSnapshot);
	}

}
