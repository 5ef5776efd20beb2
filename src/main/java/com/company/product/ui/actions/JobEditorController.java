/*
 * Renders the job editor page after the tenant access check and the pending two-factor check. The
 * request's action parameter is turned into a JOB_EDITOR_ACTION. For EDIT and CREATE the user also
 * needs the matching permission for the requested job type. The replica and recovered VM suffix
 * settings are then read, encoded and passed to the view with the licensing state.
 */
package com.company.product.ui.actions;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.licensing.dto.LicensingStateDto;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.facade.security.JobSecurityCheckService;
import com.company.product.ui.layout.DefaultModelAndView;
import com.company.product.utils.CollectionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping(value = "/jobEditor")
public class JobEditorController extends AbstractController {

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView getIndex(HttpServletRequest request, HttpServletResponse response) {
		addSecurityHeaders(response::addHeader);
		if (!AuthenticationInfoService.canViewTenant()) {
			throw new AccessDeniedException(Lang.get("common.no.access"));
		}
		LicensingStateDto stateSnapshot = getLicensingStateDto();
		if (isTwoFaLoginPending()) {
			return getTwoFaLoginPendingView(stateSnapshot);
		}
		String actionString = request.getParameter("action");
		// Enum valueOf is case-sensitive: a missing action parameter throws NullPointerException,
		// and an unknown name such as "edit" throws IllegalArgumentException.
		ApiConstants.JOB_EDITOR_ACTION action = ApiConstants.JOB_EDITOR_ACTION.valueOf(actionString);
		// Only EDIT and CREATE get a job-type permission check; every other action passes on the
		// tenant check alone.
		if (action == ApiConstants.JOB_EDITOR_ACTION.EDIT || action == ApiConstants.JOB_EDITOR_ACTION.CREATE) {
			String jobType = request.getParameter("jobType");
			// CREATE is checked with canCreateJob and EDIT with canEditJob; jobType is passed
			// through unvalidated and may be null when the parameter is absent.
			boolean hasPermission = action == ApiConstants.JOB_EDITOR_ACTION.CREATE ? JobSecurityCheckService.canCreateJob(jobType) : JobSecurityCheckService.canEditJob(jobType);
			if (!hasPermission) {
				throw new AccessDeniedException(Lang.get("common.no.access"));
			}
		}

		// The suffixes are read as in the dashboard: inside a RunAsClosure run through
		// runAsMasterSystemNoException, with the result cast to String.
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

		// The model has the same two encoded keys as the dashboard view; only the view name
		// differs.
		return modelAndViewFactory.create("jobEditorView", false, CollectionUtils.map("jobReplicaVmSuffix", DefaultModelAndView.encodeObject(jobReplicaVmSuffix),
				"jobRecoveredVmSuffix", DefaultModelAndView.encodeObject(jobRecoveredVmSuffix)), stateSnapshot);
	}
}
