/*
 * Called through VmwareScriptExecution.processException. It logs the exception in full, then
 * classifies it by its own type and its root cause's type. It then raises an EventError110 warning
 * alarm under the job-execution source, with either a localized reason or the failure's raw
 * description.
 */
package com.company.product.hypervisors.shared.vmware.scriptExecution;

import com.company.product.hypervisors.shared.vmware.event.EventError110;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;
import com.vmware.vim25.GuestOperationsUnavailable;
import com.vmware.vim25.GuestPermissionDenied;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.InvalidState;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Turns the failure of an action run in the guest of a VMware VM into a warning alarm that says
 * why it failed: the guest refused the credential, denied the permission, or VMware Tools were not
 * there to run it; any other failure is shown with its own description.
 */
@Component("VmwareErrorProcessor")
public class ErrorProcessor {

	@Autowired
	@Qualifier("AlerterJobs")
	private Alerter alerter;

	public void processException(Exception e, Identifiable vm, String actionName) {
		alerter.error(e);
		// The root cause is checked as well, so a vSphere fault wrapped inside another exception
		// is still recognized.
		Throwable cause = Utils.getRootCause(e);
		String reason;
		// The checks run in this order and the first match wins, so an exception that fits two
		// kinds gets the earlier reason.
		if (e instanceof InvalidGuestLogin || cause instanceof InvalidGuestLogin) {
			reason = Lang.get("vmware.services.guest.error.invalid.login");
		} else if (e instanceof GuestPermissionDenied || cause instanceof GuestPermissionDenied) {
			reason = Lang.get("vmware.services.guest.error.permission.denied");
		} else if (e instanceof GuestOperationsUnavailable || cause instanceof GuestOperationsUnavailable
				|| e instanceof InvalidState || cause instanceof InvalidState) {
			reason = Lang.get("vmware.services.guest.error.tools.unavailable");
		} else {
			// Other failures use the top exception's description, not the root cause's.
			reason = Utils.getDescription(e);
		}
		// A null vm is allowed; the alarm then carries no VM name.
		alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventError110(actionName, vm == null ? null : vm.getName(), reason));
	}
}
