/*
 * Changes the listen port of a Linux transporter host. It locks the host exclusively, which also
 * powers it on, asks the Linux management service to change the port over the request's connection
 * info, then stores the new port and publishes an event. On failure it raises a warning alarm and
 * throws a TransporterServiceException, except when locking failed and the request asks to skip.
 * The silent flag marks the event or alarm transient.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.event.TransporterListenPortChangeFailedAlarm;
import com.company.product.services.transporter.core.event.TransporterListenPortChangedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ChangeLinuxTransporterPortOperation extends AbstractTransporterOperation {

    @Autowired
    private LinuxTransporterManagementService linuxTransporterManagementService;

    private static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.change.port"));

    public void run(ChangeTransporterPortRequest request) throws TransporterServiceException {
        doChangeTransporterPort(request);
    }

    private void doChangeTransporterPort(ChangeTransporterPortRequest request) throws TransporterServiceException {
        LockResult lock = null;
        // Reattached before locking so the failure alarm below can reference the host; it is
        // reattached again after the lock is granted.
        TransporterHost th = gr.reattach(request.getTransporter());
        final int newPort = request.getNewPort();
        final boolean silent = request.isSilent();
        try {
            lock = lockExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.CHANGE_TRANSPORTER_PORT);
            th = gr.reattach(th);

            // The remote change runs before the port is stored, so a failed remote call leaves the
            // stored port unchanged.
            linuxTransporterManagementService.changeListenPort(request.getConnectionInfo(), newPort);
            transporterHostService.setPort(th, newPort);

            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterListenPortChangedEvent(th, newPort).setTransient(silent));
        } catch (Throwable t) {
            // don't report if the lock failed and the request asks to skip
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                // lock is still null with a LockServiceException only when taking the lock failed.
                // In that case, with skip requested, the method returns quietly with no alarm and
                // no exception.
                return;
            }

            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new TransporterListenPortChangeFailedAlarm(th, Utils.getDescription(t)).setTransient(silent));
            throw new TransporterServiceException(t);
        } finally {
            // Releases the exclusive lock whether the change succeeded or failed.
            lockService.unlock(lock);
        }
    }

}
