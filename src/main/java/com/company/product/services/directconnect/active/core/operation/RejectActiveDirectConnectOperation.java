/*
 * Rejects a pending active direct connect transporter by locking the host exclusively for
 * deletion, asking any connected proxy client to drop its connection and waiting for that. It then
 * removes the transporter, clears its alarms, records a rejected event and refreshes the
 * pending-transporter warning. The host is reattached before use and again after the wait, so the
 * later steps work on current state, and the lock is released on every path.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.directconnect.active.core.ActiveDirectConnectServiceException;
import com.company.product.services.directconnect.active.event.ActiveDirectConnectRejectFailedAlarm;
import com.company.product.services.directconnect.active.event.ActiveDirectConnectRejectedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.nakivo.proxy.active.client.ActiveProxyClient;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RejectActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {

	@Autowired
	private JobService jobService;
	@Autowired
	private TransporterService transporterService;

	/**
	 * Any Throwable from the reject, Errors included, comes back wrapped in
	 * ActiveDirectConnectServiceException. A failure to obtain the lock is swallowed inside, so
	 * this method then returns normally.
	 */
	public void run(
			TransporterHost th) throws ActiveDirectConnectServiceException {
		try {
			doRejectTransporter(th);
		} catch (Throwable t) {
			throw new ActiveDirectConnectServiceException(t);
		}
	}

	private void doRejectTransporter(
			final TransporterHost transporterHost) throws Exception {
		TransporterHost th = transporterHost;
		LockResult lock = null;

		// This reattach sits outside the try, so a failure here skips the log, the alarm and the
		// unlock and reaches run directly.
		th = gr.reattach(th);
		try {
			DateTime start = DateTime.now();

			alerter.l7info(Options.prefixedBy(th), "service.active.dc.rejecting");

			lock = lockObjectOnlyExclusively(
					th,
					toLockOwner(Lang.get("services.transporter.lock.removal")),
					LockingConstants.LOCK_REASON.DELETE_TRANSPORTER);


			RuntimeInfo runtimeInfo = gr.reattach(th.getRuntimeInfo());

			if (runtimeInfo != null && runtimeInfo.getUuid() != null) {

				// try closing the client if he is connecting to do this request.
				ActiveProxyClient client = activeDirectConnectServerSocketService.getClient(runtimeInfo.getUuid());

				if (client != null) {
					client.doRejectConnection();

					// The wait ends as soon as the client reports disconnected or unaccepted, and
					// the counter only advances while neither holds. With a budget of 600 and 100
					// ms sleeps there are at most 601 sleeps, about 60.1 s, and the removal below
					// goes ahead whether or not the client ever closed.
					int i = 0;
					int budget = 10 * 60; // try for a minute
					int timeoutMs = 100;

					// loop and try until we get a closed or rejected flag
					do {
						Thread.sleep(timeoutMs);
					} while (!client.isDisconnected() && !client.isUnaccepted() && ++i <= budget);
				}
			}
			// The host is reloaded after the wait. If this returns null, the removal, the event
			// and the log are skipped and the method returns without error.
			th = gr.reattach(th);
			if (th != null) {

				alerter.clearAlarmsForItem(th);

				RemoveTransporterRequest removeTransporterRequest = new RemoveTransporterRequest().setInstance(th).setDestroy(false);
				removeTransporterRequest.setAsync(false);
				transporterService.remove(removeTransporterRequest);

				// register an event notifying the deletion to the admin


				alerter.eventInfo(
						EventConstants.SOURCE.TRANSPORTER,
						new ActiveDirectConnectRejectedEvent(th));


				// clean the 3 way warning - we just removed a transporter so there may not be that many existing now

				transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

				alerter.l7info(Options.prefixedBy(th), "service.active.dc.rejected", RenderingUtils.prettySeconds(start, DateTime.now()));

			}
		} catch (Throwable t) {
			// a failure to acquire the lock is only logged, not alarmed
			alerter.l7info(Options.prefixedBy(th), "service.active.dc.reject.failed", Utils.getDescription(t));
			// It alarms and rethrows when the lock was held or the error is not a
			// LockServiceException. A LockServiceException raised before lock was assigned falls
			// through, so the operation ends with only the log line above.
			if ((lock != null) || (!(t instanceof LockServiceException))) {
				alerter.alarmError(
						EventConstants.SOURCE.TRANSPORTER,
						new ActiveDirectConnectRejectFailedAlarm(
								th, Utils.getDescription(t)));
				throw t;
			}
		} finally {
			// This runs on every path, so lock is still null here when acquisition itself failed.
			lockService.unlock(lock);
		}
	}
}
