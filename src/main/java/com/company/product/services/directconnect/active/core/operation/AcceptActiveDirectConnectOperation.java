/*
 * Accepts a pending active direct-connect transporter. Under a lock on the host, it derives a
 * pre-shared key from the host UUID and the given password, sends the key to the connected client,
 * and polls until the client reports accepted, unaccepted or disconnected, or time runs out. On
 * success the key and password are stored on the host. On any exception the host is set to ERROR
 * and an alarm event is raised. The outcome and timings are logged and the lock is released in
 * every case.
 */
package com.company.product.services.directconnect.active.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectServiceException;
import com.company.product.services.directconnect.active.event.ActiveDirectConnectAcceptFailedAlarm;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.encryption.EncryptionUtils;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.connection.AcceptResult;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component
public class AcceptActiveDirectConnectOperation extends AbstractActiveDirectConnectOperation {

    public enum REASON {
        INVALID_PASSWORD,
        LOST_CONNECTION,
    }

    /**
     * Every failure, checked or not, reaches the caller wrapped in
     * ActiveDirectConnectServiceException. The expected outcomes (disconnected, invalid password,
     * timeout) come back as AcceptResult values instead.
     */
    public AcceptResult run(long id, String password)
            throws ActiveDirectConnectServiceException {
        try {
            return doAccept(id, password);
        } catch (Throwable t) {
            throw new ActiveDirectConnectServiceException(t);
        }
    }

    private AcceptResult doAccept(long id, String password)
            throws Exception {
        TransporterHost th = gr.get(TransporterHost.class, id);
        LockResult lockResult = null;
        String failedReason = null;

        DateTime startTime = DateTime.now();
        String genKeyTimeStr = "";

        try {
            alerter.l7info(Options.prefixedBy(th), th.getRuntimeInfo().getUuid(),
                    "service.active.dc.accept");

            // If the lock is not granted, the thrown exception goes through the catch below, which
            // marks the host ERROR.
            lockResult = lockService.lock(th,
                    LockOwner.create(Lang.get("service.active.dc.lock")),
                    LockingConstants.LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING);

            if (lockResult.notGranted()) {
                throw new Exception(Lang.get("service.active.dc.lock.failed"));
            }

            ActiveProxyClient client = activeDirectConnectServerSocketService
                    .getClient(th.getRuntimeInfo().getUuid());

            // The client must still be registered in the socket service. Without it the result is
            // DISCONNECTED and the host state is left unchanged.
            if (client == null) {
                return new AcceptResult(false, AcceptResult.REASON.DISCONNECTED);
            }

            DateTime genStartTime = DateTime.now();
            byte[] key = EncryptionUtils.generatePresharedKey(th.getRuntimeInfo().getUuid(),
                    password);
            genKeyTimeStr = RenderingUtils.prettySeconds(genStartTime, DateTime.now());

            client.doAcceptConnection(key);

            // Polls every 100 ms. Count runs from 0 through 600 before the condition fails, so
            // there are at most 601 sleeps, about 60 seconds, before the TIMEOUT branch.
            int count = 0;
            int maxAttempts = 600;
            int wait = 100;

            do {
                Thread.sleep(wait);

                if (client.isAccepted()) {
                    // The key is saved hex-encoded only after the client confirms acceptance.
                    th.getRuntimeInfo().setKey(DeployUtils.encodeHex(key));
                    th.getRuntimeInfo().setPassword(password);
                    gr.save(th);
                    return new AcceptResult(true, null);
                } else if (client.isDisconnected()) {
                    return new AcceptResult(false, AcceptResult.REASON.DISCONNECTED);
                } else if (client.isUnaccepted()) {
                    return new AcceptResult(false, AcceptResult.REASON.INVALID_PASSWORD);
                }

            } while (++count <= maxAttempts);

            gr.remove(th);

            return new AcceptResult(false, AcceptResult.REASON.TIMEOUT);
        } catch (Throwable t) {
            failedReason = Utils.getDescription(t);
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER,
                    new ActiveDirectConnectAcceptFailedAlarm(th, Utils.getDescription(t)));

            try {
                // The host is read again by id before being set to ERROR. A failure here is only
                // logged, so the original throwable is still rethrown.
                th = gr.get(TransporterHost.class, id);
                th.getStateInfo().setState(Stateful.STATE.ERROR);
                gr.save(th);
            } catch (Throwable t2) {
                alerter.error(t2);
            }

            throw t;
        } finally {
            // Runs after every path, including the early returns and the rethrow.
            transporterHostService.checkAndNotifyPendingDirectConnectTransporters();

            alerter.l7info("service.active.dc.accept.finished",
                    th.getRuntimeInfo().getUuid(),
                    StringUtils.isEmpty(failedReason) ? "succeed" : "failed('" + failedReason + "')",
                    genKeyTimeStr,
                    RenderingUtils.prettySeconds(startTime, DateTime.now()));

            lockService.unlock(lockResult);
        }
    }
}
