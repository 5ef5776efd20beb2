/*
 * Powers transporter hosts off and on, using the lock service so that concurrent starts and stops
 * of the same host do not overlap. powerOffUnusedTransporters collects the powered-on hosts from
 * every TransporterServiceIntegration, skips any that are locked or were accessed within the idle
 * period, and powers off the rest. powerOn acts only on hosts whose wasAutoPoweredOff flag is set
 * and clears it afterwards; powerOff does the reverse and sets it. Both take a per-host identifier
 * lock with retries and re-read the host once they hold it. isPoweringOn and isPoweringOff report
 * progress by checking the host's own lock and then that identifier lock.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterAccessMonitorService;
import com.company.product.services.transporter.core.event.TransporterPowerOffFailedEvent;
import com.company.product.services.transporter.core.event.TransporterPowerOnFailedEvent;
import com.company.product.services.transporter.core.event.TransporterPoweredOffEvent;
import com.company.product.services.transporter.core.event.TransporterPoweredOnEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles logic related start/stop of transporter
 *
 */
@Component
public class ManageTransporterPowerOperation extends AbstractTransporterOperation {
    /**
     * Supplies the last access time that decides whether a powered-on host counts as idle.
     */
    @Autowired
    private TransporterAccessMonitorService transporterAccessMonitorService;

    /**
     * Built once at class load from localized text, so every manual start or stop of any host
     * shares the same owner value.
     */
    private static final LockOwner LOCK_OWNER_POWER_ON = toLockOwner(Lang.get("services.transporter.lock.start"));
    private static final LockOwner LOCK_OWNER_POWER_OFF = toLockOwner(Lang.get("services.transporter.lock.stop"));
    /**
     * Prefixed to the host id to form lock identifiers separate from the host's own lock, e.g.
     * host id 7 gives "START_TRANSPORTER_7".
     */
    private static final String START_TRANSPORTER_IDENTIFIER_PREFIX = "START_TRANSPORTER_";
    private static final String STOP_TRANSPORTER_IDENTIFIER_PREFIX = "STOP_TRANSPORTER_";
    /**
     * Passed with RETRY_DELAY to lockIdentifierExclusively, so a manual start or stop waits for a
     * busy identifier lock instead of failing at once.
     */
    private static final int RETRY_COUNT = 40;
    private static final int RETRY_DELAY = 15000;

    /**
     * Never throws, because powerOffTransporters catches every Throwable and only reports it.
     */
    public void powerOffUnusedTransporters() {
        powerOffTransporters();
    }

    public void powerOn(TransporterHost th) throws TransporterServiceException {
        doPowerOn(th);
    }

    public void powerOff(TransporterHost th) throws TransporterServiceException {
        doPowerOff(th);
    }

    /**
     * Two checks are needed because the automatic sweep locks the host object with
     * STOP_TRANSPORTER, while doPowerOff locks only the stop identifier.
     */
    public boolean isPoweringOff(TransporterHost th) {
        // Quick check
        Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(th).getLockReasons();
        if (lockReasons.contains(LockingConstants.LOCK_REASON.STOP_TRANSPORTER)) {
            return true;
        }
        // True check
        LockRequest lockRequest = LockRequest.exclusive(getTransporterStopLockIdentifier(th), null, null);
        lockReasons = lockService.getLockedStatus(lockRequest.getType(), lockRequest.getId()).getLockReasons();
        return lockReasons.contains(LockingConstants.LOCK_REASON.STOP_TRANSPORTER);
    }

    public boolean isPoweringOn(TransporterHost th) {
        // Quick check
        Collection<LockingConstants.LOCK_REASON> lockReasons = lockService.getLockedStatus(th).getLockReasons();
        if (lockReasons.contains(LockingConstants.LOCK_REASON.START_TRANSPORTER)) {
            return true;
        }
        // True check
        LockRequest lockRequest = LockRequest.exclusive(getTransporterStartLockIdentifier(th), null, null);
        lockReasons = lockService.getLockedStatus(lockRequest.getType(), lockRequest.getId()).getLockReasons();
        return lockReasons.contains(LockingConstants.LOCK_REASON.START_TRANSPORTER);
    }

    /**
     * Failures are handled per host, so one failed host does not stop the remaining hosts from
     * being processed.
     */
    private void powerOffTransporters() {
        try {
            List<TransporterHost> poweredOnTransporters = new ArrayList<>();

            Collection<TransporterServiceIntegration> integrations = integrationLocatorService
                    .getIntegrations(TransporterServiceIntegration.class).getIntegrations();

            for (TransporterServiceIntegration integration : integrations) {
                poweredOnTransporters.addAll(integration.getPoweredOnTransporters());
            }

            for (TransporterHost th : poweredOnTransporters) {
                // A host with any lock held on it is skipped, leaving it to whatever operation
                // holds the lock.
                if (lockService.isLocked(th)) {
                    continue;
                }

                DateTime lastAccessTime = transporterAccessMonitorService.getLastAccessTime(th);
                // A null access time counts as idle. Otherwise the host stays on while last access
                // plus the idle minutes is in the future, e.g. access at 10:00 with a 30-minute
                // period keeps it on until 10:30.
                if (lastAccessTime != null && lastAccessTime.plusMinutes(CommonConstants.TRANSPORTER_AUTO_POWER_OFF_IDLE).isAfterNow()) {
                    continue;
                }

                LockResult lock = null;
                try {
                    // Locks the host object itself with STOP_TRANSPORTER, which is what the quick
                    // check in isPoweringOff detects.
                    lock = lockObjectOnlyExclusively(th, toLockOwner(Lang.get("services.transporter.lock.stop")),
                            LockingConstants.LOCK_REASON.STOP_TRANSPORTER);

                    DateTime startTime = DatetimeUtils.getCurrentDatetime();
                    getIntegration(th).powerOff(th);
                    // Setting the flag is what later lets doPowerOn start this host again.
                    transporterHostService.setWasAutoPoweredOff(th, true);
                    DateTime endTime = DatetimeUtils.getCurrentDatetime();

                    // Whole seconds only, so a power-off taking 2.9 s is reported as 2.
                    int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
                    alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterPoweredOffEvent(th, secondsSpent));
                } catch (Throwable t) {
                    // A null lock with a LockServiceException means the lock was not acquired, so
                    // the host is skipped without an alarm; any failure after locking, or of any
                    // other kind, is reported.
                    if (lock != null || !(t instanceof LockServiceException)) {
                        alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new TransporterPowerOffFailedEvent(th, Utils.getDescription(t)));
                        alerter.error(t);
                    }
                } finally {
                    // Runs even when locking failed, so unlock receives null in that case.
                    lockService.unlock(lock);
                }
            }
        } catch (Throwable t) {
            // Catches failures while gathering hosts from the integrations, so the sweep never
            // throws to its caller.
            alerter.error(t);
        }
    }

    private void doPowerOn(TransporterHost th) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // This check runs before locking, so hosts that were not auto-powered-off return
            // without touching the lock service.
            if (!th.getStateInfo().getWasAutoPoweredOff()) {
                return;
            }

            // The start identifier lock makes concurrent power-on calls for one host run one after
            // another instead of in parallel.
            lock = lockIdentifierExclusively(getTransporterStartLockIdentifier(th), LOCK_OWNER_POWER_ON, RETRY_COUNT, RETRY_DELAY,
                    LockingConstants.LOCK_REASON.START_TRANSPORTER);

            // Reloads the host after the possibly long wait for the lock; a caller that held the
            // lock may already have started the host and cleared the flag.
            th = gr.reattach(th);
            if (!th.getStateInfo().getWasAutoPoweredOff()) {
                return;
            }

            // A terminated host is not started and its flag is left set.
            if (getIntegration(th).isTerminated(th)) {
                return;
            }

            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            getIntegration(th).powerOn(th);
            // The host returned with the cleared flag is the one reported in the success event.
            th = transporterHostService.setWasAutoPoweredOff(th, false);
            DateTime endTime = DatetimeUtils.getCurrentDatetime();

            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterPoweredOnEvent(th, secondsSpent));
        } catch (Throwable t) {
            // Every failure, including failing to get the lock, raises a warning event and reaches
            // the caller wrapped in TransporterServiceException.
            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new TransporterPowerOnFailedEvent(th, Utils.getDescription(t)));
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    private void doPowerOff(TransporterHost th) throws TransporterServiceException {
        LockResult lock = null;
        try {
            // Reloaded before the first check because the flag is read straight from the host's
            // state.
            th = gr.reattach(th);
            if (th.getStateInfo().getWasAutoPoweredOff()) {
                return;
            }

            lock = lockIdentifierExclusively(getTransporterStopLockIdentifier(th), LOCK_OWNER_POWER_OFF, RETRY_COUNT, RETRY_DELAY,
                    LockingConstants.LOCK_REASON.STOP_TRANSPORTER);

            // Checked again under the lock, since a concurrent power-off may have finished during
            // the wait.
            th = gr.reattach(th);
            if (th.getStateInfo().getWasAutoPoweredOff()) {
                return;
            }

            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            getIntegration(th).powerOff(th);
            transporterHostService.setWasAutoPoweredOff(th, true);
            DateTime endTime = DatetimeUtils.getCurrentDatetime();

            int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterPoweredOffEvent(th, secondsSpent));
        } catch (Throwable t) {
            // As with power-on, a lock timeout is also reported here and rethrown.
            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new TransporterPowerOffFailedEvent(th, Utils.getDescription(t)));
            throw new TransporterServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Host ids keep the identifiers of different hosts apart, and the prefixes keep start and stop
     * identifiers of one host apart.
     */
    private static String getTransporterStartLockIdentifier(TransporterHost th) {
        return START_TRANSPORTER_IDENTIFIER_PREFIX + th.getId();
    }

    private static String getTransporterStopLockIdentifier(TransporterHost th) {
        return STOP_TRANSPORTER_IDENTIFIER_PREFIX + th.getId();
    }
}
