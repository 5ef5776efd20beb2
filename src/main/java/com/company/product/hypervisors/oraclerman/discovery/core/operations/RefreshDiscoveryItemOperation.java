/*
 * Refreshes one Oracle RMAN discovery item under an exclusive lock on that item. It rejects an
 * item that duplicates another by host and database SID, then checks the host's OS version. It
 * then finds, registers or deploys a transporter on the host, and finally creates or updates the
 * item's database record and discovers it. run takes the item lock and hands off to doRefresh,
 * which reports progress from 5 to 100 on a started event and ends with an updated or failed
 * event. Transporter setup runs under a further exclusive lock keyed by the host name, and OS
 * detection takes another lock on that name. Failures are reduced to their root cause by
 * handleFailure, which raises one alarm or item alert, may mark the item as needing confirmation,
 * and removes the contents of an item whose creation was pending.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.call.DiscoverOracleRmanDatabaseRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.event.EventError389;
import com.company.product.hypervisors.oraclerman.discovery.core.event.EventError400;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanAboveSupportedOsVersionAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanAccessDeniedAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanBelowSupportedOsVersionAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanCannotConnectAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseAboveSupportedVersionAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseAccessDeniedAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseArchivelogNotSupportedAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseBelowSupportedVersionAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseInvalidLoginAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanDatabaseNotSupportedAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanInvalidLoginAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.OracleRmanOsNotSupportedAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.event.TransporterHasNoPreSharedKeyAlarm;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseAboveSupportedVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseArchivelogNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseBelowSupportedVersionException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseLoginException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabaseNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DatabasePermissionDeniedException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.DuplicateOracleRmanException;
import com.company.product.hypervisors.oraclerman.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDiscoveryItemService;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryItemServiceException;
import com.company.product.hypervisors.oraclerman.discovery.core.services.exception.OracleRmanDiscoveryServiceException;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.util.OracleRmanUtils;
import com.company.product.hypervisors.physical.discovery.core.exception.DifferentPhysicalMachineException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterService;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.TransporterCannotBeUsedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.hypervisors.shared.exception.TransporterHasNoPreSharedKeyException;
import com.company.product.hypervisors.shared.exception.TransporterIsInaccessibleException;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.RequesterInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes the Oracle RMAN DI.
 */
@Component("OracleRmanRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractOracleRmanDiscoveryOperation {

    /**
     * Used only to attach an Alert to the item itself when errors go to the item rather than to
     * the alarm list.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    /**
     * Used by handleFailure to remove the contents of an item whose creation was still pending
     * when the refresh failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;
    /**
     * Runs ICT over all ORACLERMAN jobs after a successful database discovery. Its failures are
     * logged and do not fail the refresh.
     */
    @Autowired
    private IctService ictService;

    /**
     * Supplies the transporter already tied to the item. When it returns null,
     * configureTransporter falls back to detecting or deploying one on the host.
     */
    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;
    /**
     * Handles transporters whose reported version is not recognised as a physical agent. The
     * choice is made through DeployUtils.isPhysicalTransporter.
     */
    @Autowired
    private UniversalTransporterService universalTransporterService;
    /**
     * Handles deployment, registration and update of transporters that DeployUtils recognises as
     * physical agents.
     */
    @Autowired
    private PhysicalTransporterService physicalTransporterService;
    /**
     * Changes a registered transporter's type, finds another transporter at the same host and
     * port, and stores a newly detected key.
     */
    @Autowired
    private TransporterHostService transporterHostService;
    /**
     * Owns the item's status, state and confirm-to-proceed flag, the duplicate lookup and the
     * supported-OS check.
     */
    @Autowired
    private OracleRmanDiscoveryItemService oracleRmanDiscoveryItemService;

    /**
     * Waiting budget for the host lock in lockTransporterHost: 20 retries at a delay of 15000
     * each, so 20 × 15000 = 300000 of waiting in the lock service's delay unit before
     * LockUtils.assertLocked rejects the result.
     */
    private static final int LOCK_TRANSPORTER_HOST_RETRY_COUNT = 20;
    private static final int LOCK_TRANSPORTER_HOST_RETRY_DELAY = 15000;

    /**
     * Refreshes the Oracle RMAN DI.
     */
    public void run(RefreshDiscoveryItemRequest request) throws OracleRmanDiscoveryServiceException {
        // Stays null until the item lock is granted. The catch block uses this to tell a lock
        // failure from a refresh failure.
        LockResult lock = null;
        OracleRmanDiscoveryItem di = request.getDiscoveryItem();

        // Read from the incoming item before any locking or refresh work, so the error title below
        // reflects what the request was doing: adding, editing or refreshing.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        try {
            // Exclusive item lock with reason REFRESH. It is held for the whole of doRefresh and
            // released in the finally block.
            lock = lockExclusively(di,
                    LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.discovery")), LockingConstants.LOCK_REASON.REFRESH);
            di = gr.reattach(di);
            // doRefresh catches every Throwable itself, reports it and sets the state, and does
            // not rethrow. So the catch below mostly sees lock failures, failures of the reattach
            // call, or failures in doRefresh's setup before its own try block.
            doRefresh(di, request.getPreferredErrorTarget());
        } catch (Throwable t) {
            // When the item lock was never obtained and the request allows skipping, the run ends
            // quietly with no alarm and no exception.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            try {
                // Generic alarm carrying the failure's description. Unlike handleFailure, no
                // root-cause classification happens here.
                AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {
                    // Picks the title from the flags captured earlier. For example, isNew false
                    // and hasChanges true selects the "cannot.edit" title, and both false selects
                    // "cannot.refresh".
                    String title = Lang.get(isNew ? "oracle.rman.event.di.cannot.add.title"
                            : (hasChanges ? "oracle.rman.event.di.cannot.edit.title" : "oracle.rman.event.di.cannot.refresh.title"));
                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }
            } catch (Exception e) {
                // Reporting failures are only logged, so the original Throwable is still the one
                // wrapped and thrown below.
                alerter.error(e);
            }
            // The item is marked INACCESSIBLE only if this run holds its lock. A lock failure
            // leaves the state set by whichever operation owns the item.
            if (lock != null) {
                try {
                    oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
                } catch (OracleRmanDiscoveryItemServiceException e) {
                    alerter.error(e);
                }
            }
            // Every failure that reaches here, except the skipped lock case, is rethrown wrapped
            // so callers see an OracleRmanDiscoveryServiceException.
            throw new OracleRmanDiscoveryServiceException(t);
        } finally {
            // Runs on success, on the skip return and after a failure, so the item lock is
            // released on every path where it was granted.
            lockService.unlock(lock);
        }
    }

    /**
     * Returns the name of the Oracle RMAN DI type.
     *
     * @return Oracle RMAN DI type name.
     */
    private static String getDiTypeName() {
        // Localized item-type name shared by the event info and the EventError63 and EventError64
        // alarms.
        return Lang.get("name.oraclerman.di");
    }

    /**
     * Performs the refresh operation.
     *
     * @param di The Oracle RMAN DI.
     * @param preferredErrorTarget Where errors should be reported.
     */
    private void doRefresh(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
        // Start time used for the duration in seconds reported by both the updated and the failed
        // event.
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        AbstractDiscoveryOperation.ConfigureTransporterResponse configureTransporterResponse = null;

        // One event info object is shared by the started, updated and failed events, so all three
        // name the same host and type.
        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo.setItemType(getDiTypeName()).setName(di.getHost()).setTitle(Lang.get("name.oraclerman"));
        try {
            alerter.l7info(CustomOptions.prefixedBy(di), "oracle.rman.services.discovery.starting", di.getHost(), di.getOsUsername());
            Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));
            // The listener is bound to the started event. Progress reported through it moves that
            // event from 5 up to 90, and the final 100 is set on the event directly.
            ProgressListener pl = getProgressListener(event, di);
            // Status UPDATING is set before any check runs, so a duplicate or transporter failure
            // is still recorded against an item marked as updating.
            oracleRmanDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // find duplicates
            checkUniqueness(di);

            // Returns the transporter host together with whether it was created or deployed. The
            // response is kept so the failure path can undo a transporter created during this run.
            configureTransporterResponse = checkAndConfigureTransporter(di, pl);
            TransporterHost th = configureTransporterResponse.transporterHost;
            // configureTransporter checks the key only for a transporter found by detection. This
            // check applies whatever path produced the host, including an already registered
            // transporter.
            if (th.getRuntimeInfo().getKey() == null) {
                throw new TransporterHasNoPreSharedKeyException(th);
            }
            if (!th.isAccessible()) {
                throw new TransporterIsInaccessibleException(th);
            }
            pl.report(60);

            // The database record must exist and carry the current name and UUID before discovery.
            // isNew is passed along so discovery knows the item is being created.
            OracleRmanDatabase database = createOrUpdateDatabase(di);
            database = oracleRmanDatabaseService.discover(new DiscoverOracleRmanDatabaseRequest(database), isNew);
            pl.report(90);

            try {
                // Synchronous ICT over all Oracle RMAN jobs. A failure here is logged and the
                // refresh still counts as successful.
                ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.ORACLERMAN));
            } catch (Throwable t) {
                alerter.error(t);
            }

            alerter.updateProgressAndDescription(event, 100, null);
            // State OK is set before the updated event and before the unsupported-version alarms,
            // so those alarms are raised for an item already marked usable.
            oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.OK, false);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            // Duration is the whole seconds between start and finish. A 2.7-second refresh reports
            // 2.
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdatedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startDate, finishDate).getSeconds(), di, isNew));
            checkAndDisplayUnSupportedVersionProtectionAlarms(di, database);
        } catch (Throwable t) {
            // Failure path order: log, failed event, undo a transporter created in this run,
            // classify and report through handleFailure, then mark INACCESSIBLE. Each later step
            // has its own try so one failing step does not stop the rest.
            alerter.error(t);
            alerter.eventInfo(EventConstants.SOURCE.DISCOVERY, new DiscoveryItemUpdateFailedEvent(discoveryItemEventInfo, Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), di, isNew));
            // configureTransporterResponse is still null when the failure happened before
            // transporter setup returned.
            cleanupTransporter(configureTransporterResponse);
            try {
                handleFailure(di, preferredErrorTarget, t);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            try {
                oracleRmanDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
            } catch (Throwable t1) {
                alerter.error(t1);
            }
        }
    }

    /**
     * Classifies a refresh failure by its root cause and turns it into exactly one alarm or item
     * alert. The first matching exception type sets a single flag, and a second ordered chain maps
     * that flag to an alarm. Database-above-version and transporter-confirmation failures are
     * never sent as alarms; they attach an alert and set the item's confirm-to-proceed flag with
     * the reason. Reporting errors are logged, never thrown.
     */
    private void handleFailure(OracleRmanDiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget, Throwable originalException) {
        boolean isDuplicate = false;
        boolean isHostInvalidLogin = false;
        boolean isAccessDenied = false;
        boolean isOsVersionNotSupported = false;
        boolean isDatabaseInvalidLogin = false;
        boolean isDatabaseAccessDenied = false;
        boolean isDatabaseVersionNotSupported = false;
        boolean isDatabaseArchivelogNotSupported = false;
        boolean isDatabaseBelowSupportedVersion = false;
        boolean isDatabaseAboveSupportedVersion = false;
        boolean isTransporterConfirmation = false;
        boolean isTransporterCannotBeUsed = false;
        boolean isBelowSupportedServerVersion = false;
        boolean isAboveSupportedServerVersion = false;

        boolean isTransporterHasNoPreSharedKey = false;
        boolean isTransporterInaccessible = false;

        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
        OracleRmanDiscoveryItem existingDi = null;
        CommonConstants.CONFIRM_REASON confirmReason = null;
        TransporterHost transporterHost = null;

        // The exception arrives wrapped by configureTransporter, checkAndConfigureTransporter or
        // discovery, so the classification inspects the root cause rather than the outer
        // Throwable.
        Throwable rootCause = Utils.getRootCause(originalException);
        // Only the first matching branch applies, so exactly one flag is set. An exception
        // matching none of these checks leaves every flag false and falls through to the generic
        // alarm.
        if (rootCause instanceof DuplicateOracleRmanException) {
            isDuplicate = true;
            // The item that already uses the same host and SID is carried into EventError64 so the
            // alarm can name it.
            existingDi = ((DuplicateOracleRmanException) rootCause).getExistingDi();
        } else if (rootCause instanceof DatabaseLoginException) {
            isDatabaseInvalidLogin = true;
        } else if (rootCause instanceof DatabasePermissionDeniedException) {
            isDatabaseAccessDenied = true;
        } else if (rootCause instanceof DatabaseArchivelogNotSupportedException) {
            isDatabaseArchivelogNotSupported = true;
        } else if (rootCause instanceof DatabaseNotSupportedException) {
            isDatabaseVersionNotSupported = true;
        } else if (rootCause instanceof DatabaseBelowSupportedVersionException) {
            isDatabaseBelowSupportedVersion = true;
        } else if (rootCause instanceof DatabaseAboveSupportedVersionException) {
            isDatabaseAboveSupportedVersion = true;
            // NEW_VERSION is the reason later stored with the item's confirm-to-proceed flag.
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
        } else if (rootCause instanceof OsNotSupportedException) {
            isOsVersionNotSupported = true;
        } else if (rootCause instanceof AboveSupportedServerVersionException) {
            isAboveSupportedServerVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;
        } else if (rootCause instanceof BelowSupportedServerVersionException) {
            isBelowSupportedServerVersion = true;
        } else if (SmbUtils.isAccessDeniedException(rootCause) || SshUtils.isAccessDeniedException(rootCause)
                || DeployUtils.isAccessDeniedException(rootCause)) {
            // Access-denied checks cover SMB, SSH and deployment errors, and rank ahead of the
            // not-authorized check that follows.
            isAccessDenied = true;
        } else if (SmbUtils.isNotAuthorizedException(rootCause) || SshUtils.isNotAuthorizedException(rootCause)) {
            isHostInvalidLogin = true;
        } else if (rootCause instanceof TransporterConfirmationException) {
            isTransporterConfirmation = true;
            // The confirm reason comes from configureTransporter: REUSE_PHYSICAL_AGENT or
            // REUSE_TRANSPORTER.
            confirmReason = ((TransporterConfirmationException) rootCause).getConfirmReason();
        } else if (rootCause instanceof TransporterCannotBeUsedException) {
            isTransporterCannotBeUsed = true;
            transporterHost = ((TransporterCannotBeUsedException) rootCause).getTransporterHost();
        } else if (rootCause instanceof TransporterHasNoPreSharedKeyException) {
            isTransporterHasNoPreSharedKey = true;
            transporterHost = ((TransporterHasNoPreSharedKeyException) rootCause).getTransporterHost();
        } else if (rootCause instanceof TransporterIsInaccessibleException) {
            isTransporterInaccessible = true;
            transporterHost = ((TransporterIsInaccessibleException) rootCause).getTransporterHost();
        }

        // When true, the alert keeps the alarm's own title instead of the generic add, edit or
        // refresh title.
        boolean preserveTitle = false;
        AbstractEvent alarm;
        // The alarm priority differs from the detection order. Since only one flag can be set, the
        // order matters only against isConnectionException, which tests the root cause directly.
        if (isDuplicate) {
            alarm = new EventError64(di, getDiTypeName(), existingDi);
        } else if (isAccessDenied) {
            alarm = new OracleRmanAccessDeniedAlarm(di);
        } else if (isOsVersionNotSupported) {
            alarm = new OracleRmanOsNotSupportedAlarm(di);
        } else if (isBelowSupportedServerVersion) {
            alarm = new OracleRmanBelowSupportedOsVersionAlarm(di);
        } else if (isAboveSupportedServerVersion) {
            alarm = new OracleRmanAboveSupportedOsVersionAlarm(di);
        } else if (isHostInvalidLogin) {
            alarm = new OracleRmanInvalidLoginAlarm(di);
        } else if (isDatabaseAccessDenied) {
            alarm = new OracleRmanDatabaseAccessDeniedAlarm(di);
        } else if (isDatabaseInvalidLogin) {
            alarm = new OracleRmanDatabaseInvalidLoginAlarm(di);
        } else if (isDatabaseArchivelogNotSupported) {
            alarm = new OracleRmanDatabaseArchivelogNotSupportedAlarm(di);
            preserveTitle = true;
        } else if (isDatabaseVersionNotSupported) {
            alarm = new OracleRmanDatabaseNotSupportedAlarm(di);
            preserveTitle = true;
        } else if (isDatabaseBelowSupportedVersion) {
            alarm = new OracleRmanDatabaseBelowSupportedVersionAlarm(di);
            preserveTitle = true;
        } else if (isDatabaseAboveSupportedVersion) {
            alarm = new OracleRmanDatabaseAboveSupportedVersionAlarm(di);
        } else if (isConnectionException(rootCause)) {
            // Connection failures are recognised from the root cause itself. They rank after all
            // database flags and before the transporter flags.
            alarm = new OracleRmanCannotConnectAlarm(di, rootCause);
        } else if (isTransporterConfirmation) {
            alarm = new TransporterConfirmationAlarm(di, confirmReason);
            preserveTitle = true;
        } else if (isTransporterCannotBeUsed) {
            alarm = new TransporterCannotBeUsedAlarm(di, di.getHost(), transporterHost);
        } else if (isTransporterInaccessible) {
            alarm = new EventError389(di, transporterHost);
        } else if (isTransporterHasNoPreSharedKey) {
            // On the alarm target, EventError400 is used. Otherwise the
            // TransporterHasNoPreSharedKeyAlarm supplies the item alert's description.
            if (preferredErrorTarget.isAlarm()) {
                alarm = new EventError400(di, transporterHost);
            } else {
                alarm = new TransporterHasNoPreSharedKeyAlarm(di, transporterHost);
            }
        } else {
            // Fallback for any unclassified root cause, using its description as the message.
            alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
        }
        try {
            // Confirmation cases always go to the item as an alert, even when the alarm target is
            // preferred, so the user can confirm and retry.
            boolean isConfirmToProceed = isDatabaseAboveSupportedVersion || isTransporterConfirmation;
            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                // Example: an item being added that fails with an archivelog error keeps the
                // archivelog alarm's title, while an access-denied failure on the same item gets
                // the "cannot.add" title.
                String title = alarm.getTitle();
                if (!preserveTitle) {
                    title = Lang.get(isNew ? "oracle.rman.event.di.cannot.add.title"
                            : (hasChanges ? "oracle.rman.event.di.cannot.edit.title" : "oracle.rman.event.di.cannot.refresh.title"));
                }
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }

            if (isConfirmToProceed) {
                // confirmReason is NEW_VERSION for a database above the supported version, or the
                // exception's own reason for a transporter confirmation.
                oracleRmanDiscoveryItemService.setConfirmToProceed(di, true, confirmReason);
            }

            // A failed first creation removes whatever contents the run had already produced for
            // the item.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Creates the Oracle RMAN Database for the DI.
     *
     * @param di The Oracle RMAN DI.
     * @return The Database.
     */
    private OracleRmanDatabase createOrUpdateDatabase(OracleRmanDiscoveryItem di) {
        // Reuses the item's existing database record when there is one.
        OracleRmanDatabase database = oracleRmanDatabaseService.getByDi(di);
        if (database == null) {
            OracleRmanDatabaseGroup group = OracleRmanUtils.getDatabaseGroup(di);
            // A new record starts with the item's SID as database name, the item's group, state
            // UNKNOWN, size 0 and condition INACCESSIBLE, until discovery fills it in.
            database = new OracleRmanDatabase().setDatabaseName(di.getDatabaseSid()).setOracleRmanDatabaseGroup(group).setDiscoveryItem(di).setState(OracleRmanDatabase.STATE.UNKNOWN)
                    .setSize(0L);
            database.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        }
        // Name and UUID are reset on every refresh, so a changed host or SID on the item yields a
        // new UUID for an existing record.
        database.setName(di.getName()).setUuid(OracleRmanUtils.createDatabaseUuid(di.getHost(), di.getDatabaseSid()));
        return gr.save(database);
    }

    /**
     * Checks that the Oracle RMAN DI is unique by checking there are no other with the same identification values.
     *
     * @param di The Oracle RMAN DI.
     */
    private void checkUniqueness(OracleRmanDiscoveryItem di) throws DuplicateOracleRmanException {
        // An empty list passes. Any candidate with a different id means another item already uses
        // this host and SID.
        List<OracleRmanDiscoveryItem> duplicatedCandidates = oracleRmanDiscoveryItemService.getByHostAndDatabaseSid(di.getHost(), di.getDatabaseSid());
        for (OracleRmanDiscoveryItem duplicatedCandidate : duplicatedCandidates) {
            // The item itself is among the candidates once it has been stored, so its own id is
            // skipped.
            if (duplicatedCandidate.getId().equals(di.getId())) {
                continue;
            }
            // Throws on the first other candidate. handleFailure reads it back to name the
            // existing item in EventError64.
            throw new DuplicateOracleRmanException(duplicatedCandidate);
        }
    }

    /**
     * Locks the host and runs {@link #configureTransporter(OracleRmanDiscoveryItem, ProgressListener)}.
     *
     * @param di The Oracle RMAN DI.
     * @param pl The ProgressListener.
     * @return The response from the operation.
     * @throws OracleRmanDiscoveryServiceException If an error occurs.
     */
    private AbstractDiscoveryOperation.ConfigureTransporterResponse checkAndConfigureTransporter(OracleRmanDiscoveryItem di, ProgressListener pl) throws OracleRmanDiscoveryServiceException {
        // Wraps every failure: a lock failure becomes a localized "host lock failed" message
        // naming the host, and anything else is wrapped with its original cause.
        LockResult lock = null;
        try {
            // Exclusive lock on the host name, retried per the class constants. It serialises
            // transporter setup on one host across items.
            lock = lockTransporterHost(di.getHost());
            di = gr.reattach(di);
            // The OS check runs first. An unsupported OS throws here, before any transporter is
            // detected, added or deployed.
            checkOsVersion(di, pl);
            return configureTransporter(di, pl);
        } catch (Throwable t) {
            if (t instanceof LockServiceException) {
                throw new OracleRmanDiscoveryServiceException(Lang.get("oracle.rman.services.discovery.item.lock.discovery.host.failed", di.getHost()));
            }
            throw new OracleRmanDiscoveryServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Configures the transporter for the given Oracle RMAN DI. Detects, deploys or adds the transporter as needed.
     *
     * @param di The Oracle RMAN DI.
     * @param pl The progress listener.
     * @return The transporter configuration response.
     */
    private AbstractDiscoveryOperation.ConfigureTransporterResponse configureTransporter(OracleRmanDiscoveryItem di, ProgressListener pl) throws Exception {
        // These flags record what this run changed, so a failure can undo a transporter it
        // created, and so the code knows whether a final discovery is needed.
        TransporterHost transporterHost = null;
        boolean transporterWasCreated = false;
        boolean transporterWasDeployed = false;
        boolean runDeploy = false;
        boolean runDiscovery = false;
        boolean physicalAgentDetected = false;
        
        // Key found on the host or injected during this run. It is compared with the registered
        // key at the end.
        String key = null;

        LockResult deployLock = null;
        try {
            alerter.l7info(Options.prefixedBy(di), "oracle.rman.services.discovery.setup.transporter", di.getHost());
            // An already registered transporter skips detection and goes straight to the update
            // branch below.
            transporterHost = oracleRmanTransporterHostService.getTransporterByDi(di);

            if (transporterHost == null) {
                // Taken only when no transporter is registered for the item, and released in the
                // finally block.
                deployLock = lockHostForTransporterDetectionOrDeployment(di.getHost());
                
                // Key detection always asks as PHYSICAL. The target OS is WINDOWS for Windows
                // items and LINUX for any other type, using the item's OS credentials and SSH
                // port.
                DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse = transporterService.detectTransporterKeyOnHost(
                        new DetectTransporterKeyOnHostRequest().setType(TransporterHost.TYPE.PHYSICAL).setTargetOs(
                                di.getType().equals(OracleRmanDiscoveryItem.TYPE.WINDOWS) ? DetectTransporterKeyOnHostRequest.TARGET_OS.WINDOWS : DetectTransporterKeyOnHostRequest.TARGET_OS.LINUX).setHost(di.getHost()).setEntranceCredentials(
                                                new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword())).setSshPort(di.getSshPort()));
                
                if (detectTransporterKeyOnHostResponse.isPresentOnHost()) {
                    key = detectTransporterKeyOnHostResponse.getKey();
                }
                pl.report(25);
                boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();
                
                DetectTransporterOnHostRequest detectTransporterOnHostRequest = new DetectTransporterOnHostRequest(di.getHost(), key, null);
                // Quick detection is requested only while the item's creation is pending.
                detectTransporterOnHostRequest.setQuickDetection(isNewDi);
                DetectTransporterOnHostResponse detectionResponse = transporterService.detectTransporterOnHost(detectTransporterOnHostRequest);
                
                // Deployment is needed only when no transporter is present on the host at all.
                runDeploy = !detectionResponse.isPresentOnHost();
                
                physicalAgentDetected = DeployUtils.isPhysicalTransporter(detectionResponse.getVersion());
                if (detectionResponse.isPresentOnHost()) {
                    // A detected agent may already be registered, in which case transporterHost
                    // becomes non-null and the update branch below handles it.
                    transporterHost = detectionResponse.getTransporterHost();
                    if (transporterHost != null) {
                        if (!transporterService.canBeUsedForPhysical(transporterHost)) {
                            throw new TransporterCannotBeUsedException(transporterHost);
                        }
                        if (transporterHost.getRuntimeInfo().getKey() == null) {
                            throw new TransporterHasNoPreSharedKeyException(transporterHost);
                        }
                    }
                    // A physical agent needs confirmation only if it is registered with physical
                    // deployment info and no Oracle RMAN deployment info. Any non-physical agent
                    // on the host needs confirmation unless the item was already confirmed.
                    if (physicalAgentDetected) {
                        if (transporterHost != null && transporterHost.getPhysicalDeploymentInfo() != null && transporterHost.getOracleRmanDeploymentInfo() == null) {
                            // detected physical agent is used also for other module
                            if (!di.getConfirmed()) {
                                throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT);
                            }
                        }
                    } else {
                        if (!di.getConfirmed()) {
                            throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER);
                        }
                    }

                    // no confirmation needed
                    if (transporterHost != null) {
                        // A registered transporter's type is aligned with what was detected,
                        // PHYSICAL or UNIVERSAL, before it is updated.
                        if (physicalAgentDetected) {
                            if (!TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType())) {
                                transporterHostService.changeType(transporterHost, TransporterHost.TYPE.PHYSICAL);
                            }
                        } else {
                            if (!TransporterHost.TYPE.UNIVERSAL.equals(transporterHost.getType())) {
                                transporterHostService.changeType(transporterHost, TransporterHost.TYPE.UNIVERSAL);
                            }
                        }
                    }
                }
            }
            // Past this point transporterHost is null only if nothing registered was found.
            // runDeploy then selects deploying a new transporter over registering the detected
            // one.
            pl.report(30);

            if (transporterHost == null) {
                if (runDeploy) {
                    // Example: a new item on a host with no agent has key null and runDeploy true,
                    // so it lands here, and its key comes from detectOrInjectKey below.
                    DeployPhysicalTransporterRequest request = constructDeployPhysicalTransporterRequest(di);

                    EditTransporterResponse response = physicalTransporterService.deploy(request);
                    transporterHost = response.getTransporterHost();
                    transporterWasCreated = true;

                    pl.report(35);
                    alerter.l7info(CustomOptions.prefixedBy(di), "oracle.rman.services.discovery.deploy.transporter", di.getHost());

                    DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost).setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);
                    // Initial deploy and discover run with no upgrade. The transporter must then
                    // report state OK, or the run fails and the created transporter is cleaned up.
                    transporterService.deployAndDiscover(discoverRequest);
                    transporterWasDeployed = true;
                    transporterHost = gr.reattach(transporterHost);

                    if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(Lang.get("oracle.rman.services.discovery.deploy.transporter.inaccessible"));
                    }
                    DetectOrInjectKeyResponse detectOrInjectKeyResponse = transporterService.detectOrInjectKey(transporterHost, null);
                    key = detectOrInjectKeyResponse.getKey();
                    pl.report(40);

                } else {
                    EditTransporterResponse response;
                    // Registers the detected agent as physical or universal according to its
                    // version. runDiscovery is set so the new record is discovered with
                    // MUST_UPGRADE_OUTDATED.
                    if (physicalAgentDetected) {
                        AddPhysicalTransporterRequest request = constructAddPhysicalTransporterRequest(di);
                        response = physicalTransporterService.add(request);
                    } else {
                        AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(di);
                        response = universalTransporterService.add(request);
                    }
                    transporterHost = response.getTransporterHost();
                    transporterWasCreated = true;
                    runDiscovery = true;

                    // A key detected earlier is kept. Only when none was found is one detected or
                    // injected through the new record.
                    if (key == null) {
                        DetectOrInjectKeyResponse detectOrInjectKeyResponse = transporterService.detectOrInjectKey(transporterHost, null);
                        key = detectOrInjectKeyResponse.getKey();
                    }
                }
            } else {
                // Update path for a registered transporter, whether it was found by item lookup or
                // by detection.
                try {
                    // When the item's host differs from the transporter's host, another
                    // transporter already registered at the new host and same port means a
                    // different machine, so the update is refused.
                    if (!di.getHost().equals(transporterHost.getHost())) {
                        TransporterHost existingTransporter = transporterHostService.getByHostAndPort(di.getHost(), transporterHost.getPort());
                        if (existingTransporter != null && !Objects.equals(existingTransporter.getId(), transporterHost.getId())) {
                            throw new DifferentPhysicalMachineException();
                        }
                    }

                    // Physical or universal is chosen by the registered runtime version, not by
                    // the detection above.
                    physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());
                    EditTransporterResponse response;
                    if (physicalAgentDetected) {
                        UpdatePhysicalTransporterRequest request = createUpdatePhysicalTransporterRequest(di, transporterHost);
                        response = physicalTransporterService.update(request);
                    } else {
                        UpdateUniversalTransporterRequest request = createUpdateUniversalTransporterRequest(di, transporterHost);
                        response = universalTransporterService.update(request);                        
                    }
                    transporterHost = response.getTransporterHost();
                    
                } catch (Exception e) {
                    // A lock held elsewhere only skips the update with a warning.
                    // DifferentPhysicalMachineException is rethrown, and any other exception from
                    // this block is dropped while setup continues with the current transporter.
                    Throwable cause = ExceptionUtils.getRootCause(e);
                    if (cause instanceof LockServiceException) {
                        // the transporter is locked by another operation, its update is skipped
                        alerter.l7warn(Options.prefixedBy(di), "oracle.rman.services.discovery.setup.transporter.skip");
                    } else if (e instanceof DifferentPhysicalMachineException) {
                        throw e;
                    }
                }
            }
            pl.report(45);
            // A key that differs from the registered one is stored and triggers discovery. A null
            // key leaves the registered key unchanged.
            if (key != null && !key.equals(transporterHost.getRuntimeInfo().getKey())) {
                transporterHostService.updateKey(transporterHost, key);
                runDiscovery = true;
            }
            if (runDiscovery) {
                // update if needed
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                // Discovery may upgrade an outdated transporter. The host is reattached afterwards
                // so the caller sees the state it produced.
                transporterService.discover(discoverRequest);
                transporterHost = gr.reattach(transporterHost);
            }
            pl.report(50);

            return new AbstractDiscoveryOperation.ConfigureTransporterResponse(transporterHost, transporterWasCreated, transporterWasDeployed);

        } catch (Throwable t) {
            // Only a transporter created in this run is cleaned up. A registered or reused one is
            // left in place.
            if (transporterWasCreated) {
                cleanupTransporter(new AbstractDiscoveryOperation.ConfigureTransporterResponse(transporterHost, transporterWasCreated, transporterWasDeployed));
            }
            throw new OracleRmanDiscoveryServiceException(t);
        } finally {
            // deployLock is non-null only when the detection branch ran.
            if (deployLock != null) {
                lockService.unlock(deployLock);
            }
        }
    }

    /**
     * Constructs the request to deploy a Physical Transporter to the Oracle RMAN DI.
     *
     * @param di The Oracle RMAN DI.
     * @return The request to deploy the Physical Transporter.
     */
    private DeployPhysicalTransporterRequest constructDeployPhysicalTransporterRequest(OracleRmanDiscoveryItem di) {
        // Deploy requests share the registration defaults from fillDefaultData, and are named
        // after the item and bound to it.
        DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();
        request.setOracleRmanDiscoveryItem(di).setHost(di.getHost()).setName(di.getName());
        fillDefaultData(request);
        return request;
    }

    /**
     * Constructs the request to add a Physical Transporter to the Oracle RMAN DI.
     *
     * @param di The Oracle RMAN DI.
     * @return The request to add the Physical Transporter.
     */
    private AddPhysicalTransporterRequest constructAddPhysicalTransporterRequest(OracleRmanDiscoveryItem di) {
        AddPhysicalTransporterRequest request = new AddPhysicalTransporterRequest();
        request.setOracleRmanDiscoveryItem(di).setHost(di.getHost()).setName(di.getName());
        fillDefaultData(request);
        return request;
    }

    /**
     * Constructs the request to add a Universal Transporter to the DI.
     *
     * @param di The Oracle RMAN DI.
     * @return The request to add the Universal Transporter.
     */
    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(OracleRmanDiscoveryItem di) {
        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();
        request.setOracleRmanDiscoveryItem(di).setHost(di.getHost()).setName(di.getName());
        fillDefaultData(request);
        return request;
    }

    /**
     * Fill default data.
     *
     * @param request The request to be filled with default data.
     */
    private void fillDefaultData(AddTransporterRequest request) {
        // Defaults for a new transporter: the common port, data port range and load factor,
        // additional load 0, logging AUTO, modification prevented, not firewalled and not local.
        Integer port = CommonConstants.DEFAULT_TRANSPORTER_PORT;
        Integer rangeStart = CommonConstants.DEFAULT_TRANSPORTER_RANGE_START;
        Integer rangeEnd = CommonConstants.DEFAULT_TRANSPORTER_RANGE_END;
        Integer maxLoad = CommonConstants.DEFAULT_LOAD_FACTOR;
        String applicationName = BrandingResolver.getApplicationName();
        // The description is localized and includes the branded application name.
        request.setDescription(Lang.get("oracle.rman.services.discovery.transporter.injected.description", applicationName)).setLoadFactor(maxLoad)
                .setAdditionalLoadFactor(0).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setPreventModification(true).setFirewalled(false).setLocal(false)
                .setPort(port).setDataPortRangeStart(rangeStart).setDataPortRangeEnd(rangeEnd);
    }

    /**
     * Copies the registered transporter's settings but takes the host from the item, and forces
     * modification prevented, not firewalled and not local. The id selects the record to update.
     */
    private UpdatePhysicalTransporterRequest createUpdatePhysicalTransporterRequest(OracleRmanDiscoveryItem di, TransporterHost transporterHost) {
        UpdatePhysicalTransporterRequest request = new UpdatePhysicalTransporterRequest();
        request.setOracleRmanDiscoveryItem(di).setHost(di.getHost())
            .setName(transporterHost.getName()).setDescription(transporterHost.getDescription()).setLoadFactor(transporterHost.getLoadFactor())
            .setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor()).setLoggingLevel(transporterHost.getLoggingLevel()).setPreventModification(true)
            .setFirewalled(false).setLocal(false).setPort(transporterHost.getPort()).setDataPortRangeStart(transporterHost.getDataPortRangeStart())
            .setDataPortRangeEnd(transporterHost.getDataPortRangeEnd());
        request.setId(transporterHost.getId());
        return request;
    }

    /**
     * Same as the physical variant, but it also forces the type to UNIVERSAL.
     */
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest(OracleRmanDiscoveryItem di, TransporterHost transporterHost) {
        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();
        request.setOracleRmanDiscoveryItem(di).setHost(di.getHost())
            .setName(transporterHost.getName()).setDescription(transporterHost.getDescription()).setLoadFactor(transporterHost.getLoadFactor())
            .setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor()).setLoggingLevel(transporterHost.getLoggingLevel()).setPreventModification(true)
            .setFirewalled(false).setLocal(false).setPort(transporterHost.getPort()).setDataPortRangeStart(transporterHost.getDataPortRangeStart())
            .setDataPortRangeEnd(transporterHost.getDataPortRangeEnd()).setType(TransporterHost.TYPE.UNIVERSAL);
        request.setId(transporterHost.getId());
        return request;
    }
    
    /**
     * Detects the host's OS and checks it is supported, under its own exclusive lock on the host
     * name. If that lock is not granted, the check is skipped with a warning and the refresh
     * continues.
     */
    private void checkOsVersion(OracleRmanDiscoveryItem di, ProgressListener pl) throws Exception {
        LockResult lock = null;
        try {
            LockRequest lockRequest = LockRequest.exclusive(di.getHost(), LockOwner.create("Detect OS version"), LockingConstants.LOCK_REASON.DISCOVER);
            lock = lockService.lock(lockRequest);
            if (lock.notGranted()) {
                alerter.l7warn("oracle.rman.services.discovery.version.check.cannot.lock", di.getHost());
                return;
            }
            pl.report(5);

            EndpointInfo endpointInfo = new EndpointInfo().setHostname(di.getHost()).setCredentials(new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword()));
            // Windows items are reached over CIFS and Linux items over SSH. The SSH port is set
            // only when the item has one. Any other type fails with FeatureNotSupportedException.
            if (OracleRmanDiscoveryItem.TYPE.WINDOWS.equals(di.getType())) {
                endpointInfo.setOs(PackageDeploymentService.OS.WINDOWS).setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS);

            } else if (OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType())) {
                endpointInfo.setOs(PackageDeploymentService.OS.LINUX).setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH);
                if (di.getSshPort() != null) {
                    endpointInfo.setPort(di.getSshPort());
                }
            } else {
                throw new FeatureNotSupportedException();
            }
            DetectOsVersionRequest detectOsVersionRequest = new DetectOsVersionRequest()
                    .setRequesterInfo(new RequesterInfo(VersionService.getProductVersion().getCompany())).setEndpointInfo(endpointInfo);

            // A new deployment service is built for each check, using the two loggers.
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            DetectOsVersionResponse response = packageDeploymentService.detectOsVersion(detectOsVersionRequest);
            pl.report(20);

            // Only a zero exit code leads to the support check. A non-zero exit code skips it
            // silently and the refresh goes on.
            if (response.getExitCode() == 0) {
                boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
                oracleRmanDiscoveryItemService.checkSupportedOs(isNew, response.getOsName(), response.getOsVersion());
            }
        } finally {
            lockService.unlock(lock);
        }
    }

    private LockResult lockTransporterHost(String host) throws LockServiceException {
        LockOwner lockOwner = LockOwner.create(Lang.get("oracle.rman.services.discovery.item.lock.discovery"));
        LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.REFRESH;
        LockResult lock = lockService
                .lock(LockRequest.exclusive(host, lockOwner, LOCK_TRANSPORTER_HOST_RETRY_COUNT, LOCK_TRANSPORTER_HOST_RETRY_DELAY, lockReason));
        // LockUtils.assertLocked turns a lock that was not granted into a failure, which
        // checkAndConfigureTransporter reports as a host lock failure.
        return LockUtils.assertLocked(lock);
    }

}
