/*
 * Refreshes one physical-machine discovery item. Under an exclusive lock, run refreshes the item's
 * proxy transporter and then hands off to doRefresh, which works through these steps in order:
 * check the target's OS version, create or update the PhysicalMachine record, find, adopt, deploy
 * or update a transporter on the host, discover the machine, and check it for cluster disks.
 * Progress goes from 0 to 100 through one ProgressListener, which writes both to the item and to
 * the "update started" event. doRefresh catches its own failures and hands them to handleFailure,
 * which maps the root cause to a specific alarm or an alert attached to the item. Failures before
 * doRefresh, such as locking or the proxy refresh, are reported and rethrown by run. Once the
 * item's confirmed flag is set, the OS-version and cluster-disk checks are skipped and the
 * transporter-reuse prompts are not raised; handleFailure sets confirmToProceed with a reason for
 * the failures that need such a prompt.
 */
package com.company.product.hypervisors.physical.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.call.DiscoverPhysicalMachineRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.event.EventError326;
import com.company.product.hypervisors.physical.discovery.core.event.EventError386;
import com.company.product.hypervisors.physical.discovery.core.event.EventError387;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAboveSupportedOsVersionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAccessDeniedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalAgentNotDetectedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalBelowSupportedOsVersionAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotConnectAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotConnectToNetworkShareAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalCannotEditParametersAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalMachineHasClusterDiskAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalNoResponseAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalNoResponseProxyAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalOsNotSupportedAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.PhysicalWrongPlatformAlarm;
import com.company.product.hypervisors.physical.discovery.core.event.TransporterHasNoPreSharedKeyAlarm;
import com.company.product.hypervisors.physical.discovery.core.exception.AboveSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.BelowSupportedServerVersionException;
import com.company.product.hypervisors.physical.discovery.core.exception.CannotConnectToNetworkShareException;
import com.company.product.hypervisors.physical.discovery.core.exception.DifferentPhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.DuplicatePhysicalMachineException;
import com.company.product.hypervisors.physical.discovery.core.exception.MachineHasClusterDiskException;
import com.company.product.hypervisors.physical.discovery.core.exception.NoAgentDetectedException;
import com.company.product.hypervisors.physical.discovery.core.exception.OsNotSupportedException;
import com.company.product.hypervisors.physical.discovery.core.exception.WrongPlatformException;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.hypervisors.physical.discovery.core.model.StateInfo;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryItemServiceException;
import com.company.product.hypervisors.physical.discovery.core.services.exception.PhysicalDiscoveryServiceException;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterService;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.shared.event.TransporterCannotBeUsedAlarm;
import com.company.product.hypervisors.shared.event.TransporterConfirmationAlarm;
import com.company.product.hypervisors.shared.exception.TransporterCannotBeUsedException;
import com.company.product.hypervisors.shared.exception.TransporterConfirmationException;
import com.company.product.hypervisors.shared.exception.TransporterHasNoPreSharedKeyException;
import com.company.product.hypervisors.shared.exception.TransporterIsInaccessibleException;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.event.EventError53;
import com.company.product.services.core.event.EventError56;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.session.SmbUtils;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.util.SshUtils;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.settings.core.SettingsService;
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
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered under an explicit name. Fields such as gr, alerter, lockService and
 * transporterService, and helpers such as lockExclusively, cleanupTransporter and
 * changeStateForDIsInTenant, come from the superclass chain and are not declared here.
 */
@Component("PhysicalRefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractPhysicalDiscoveryOperation {

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Used only by handleFailure, to remove the contents of an item whose first refresh (a pending
     * create) failed.
     */
    @Autowired
    private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

    /**
     * Runs ICT over all jobs after a successful machine discovery; a failure there is logged and
     * does not fail the refresh.
     */
    @Autowired
    private IctService ictService;

    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    @Autowired
    private PhysicalMachineService physicalMachineService;

    @Autowired
    private PhysicalTransporterService physicalTransporterService;

    @Autowired
    private UniversalTransporterService universalTransporterService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Read for two boolean settings: skipping the OS check for Windows items, and allowing two
     * items to share one transporter. Both default to false when unset.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Entry point. It returns early for assigned items, locks the item exclusively, refreshes the
     * proxy transporter and then the item. Only failures that reach this method's catch are
     * reported here and rethrown as PhysicalDiscoveryServiceException; failures inside doRefresh
     * are handled there and are not rethrown by it. The lock is released in finally on every path,
     * including the early return from the catch.
     */
    public void run(final RefreshDiscoveryItemRequest request) throws PhysicalDiscoveryServiceException {

        LockResult lock = null;

        PhysicalDiscoveryItem di = request.getDiscoveryItem();

        // Items that MultiTenantUtils reports as assigned are left alone: no lock, no events and
        // no state change.
        if (MultiTenantUtils.isAssignedDiscoveryItem(di)) return;

        // Both change flags are read from the request's copy before any step runs, so the failure
        // title below reflects the item as it was when the refresh started.
        boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        try {

            // Throws when the lock cannot be taken; lock then stays null, which the catch block
            // uses to tell a lock failure apart from later failures.
            lock = lockExclusively(
                    di,
                    LockOwner.create(Lang.get("physical.services.discovery.item.lock.discovery")),
                    LockingConstants.LOCK_REASON.REFRESH
            );

            // Reattached only once the lock is held. The reattached instance replaces the
            // request's copy for every later step and for the failure handling.
            di = gr.reattach(di);

            // The proxy transporter is refreshed before the item itself. A failure here skips
            // doRefresh entirely and is reported by the catch below, not by handleFailure.
            doRefreshProxyTransporter(di);
            doRefresh(di, request.getPreferredErrorTarget());

        } catch (final Throwable t) {

            // A lock failure is dropped silently when the request allows skipping: no alarm, no
            // INACCESSIBLE state and no rethrow. The finally block still runs with a null lock.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) return;

            try {

                // The superclass helper returns a proxy-transporter-specific alarm, or null when
                // it does not recognise the failure. In that case a generic EventError63 is built
                // from the failure's description and the learn-more text.
                AbstractEvent alarm = handleRefreshProxyTransporterFailed(di, getDiTypeName(), t);

                if (null == alarm) {
                    alarm = new EventError63(
                            di,
                            getDiTypeName(),
                            Utils.getDescription(t),
                            getLearnMoreLinkForError63()
                    );
                }

                // The request decides whether the failure becomes an alarm or an alert attached to
                // the item.
                if (request.getPreferredErrorTarget().isAlarm()) {
                    alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
                } else {

                    // Title precedence: a pending create wins over pending changes, which win over
                    // a plain refresh. For example, an item with both a pending create and pending
                    // edits gets the "cannot add" title.
                    final String title = Lang.get(isNew ? "physical.event.di.cannot.add.title" :
                            hasChanges ? "physical.event.di.cannot.edit.title" : "physical.event.di.cannot.refresh.title");

                    hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
                }


            } catch (final Exception e) {

                // Reporting failures are only logged, so the original failure t is still wrapped
                // and rethrown below.
                alerter.error(e);
            }

            // The item is marked INACCESSIBLE only when this call actually obtained the lock; when
            // locking failed, the item's state is left untouched.
            if (lock != null) {

                try {

                    physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);

                } catch (final PhysicalDiscoveryItemServiceException e) {

                    alerter.error(e);
                }
            }

            // Reached for every failure not skipped above, so callers see the wrapped original
            // failure, not any reporting error.
            throw new PhysicalDiscoveryServiceException(t);

        } finally {

            // Runs on every exit path. When locking failed, lock is null here.
            lockService.unlock(lock);
        }
    }

    /**
     * Localised display name of a physical discovery item, used as the item type in events and
     * alarms.
     */
    private static String getDiTypeName() {
        return Lang.get("name.physical.di");
    }

    /**
     * Localised learn-more text passed to every EventError63 built in this class.
     */
    private static String getLearnMoreLinkForError63() {
        return Lang.get("notification.error63.text.physical.learn.more");
    }

    /**
     * Runs the refresh steps in order and reports progress at 5 and 20 (OS check), 25 to 50
     * (transporter setup), 60, 85, 90 and 100. Any failure inside the try is logged, followed by
     * an "update failed" event with the elapsed seconds, transporter cleanup, handleFailure, and
     * finally the INACCESSIBLE state plus a tenant alert. The method does not rethrow, so run sees
     * a normal return even when the refresh failed.
     */
    private void doRefresh(
            PhysicalDiscoveryItem di,
            AbstractRequest.ERROR_TARGET preferredErrorTarget
    ) {

        // Start time for the elapsed seconds reported in both the updated and the failed event.
        final DateTime startDate = DatetimeUtils.getCurrentDatetime();

        // Read before the item's status changes, so the success event and the failure path both
        // know whether this was the item's first refresh.
        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        // Stays null unless configureTransporter returns normally. When configureTransporter
        // itself fails, it has already cleaned up its own transporter, and this null is what
        // reaches cleanupTransporter in the catch.
        AbstractDiscoveryOperation.ConfigureTransporterResponse configureTransporterResponse = null;

        DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
        discoveryItemEventInfo
                .setItemType(getDiTypeName())
                .setName(di.getHost())
                .setTitle(Lang.get("name.physical"));

        try {

            // The start log includes the user name from the item's stored credentials.
            alerter.l7info(
                    Options.prefixedBy(di),
                    "physical.services.discovery.starting",
                    di.getHost(),
                    physicalDiscoveryItemService.getCredentials(di).getUsername()
            );

            // The returned event is the one the progress listener and the final 100 percent update
            // act on.
            Event event = alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateStartedEvent(
                            discoveryItemEventInfo
                    )
            );


            final ProgressListener pl = getProgressListener(event, di);

            physicalDiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

            // The failure path calls the same helper with the flags the other way round and an
            // alert.
            changeStateForDIsInTenant(di, true, false, null);

            // May throw for an unsupported, too old or too new OS; handleFailure turns those into
            // confirm-to-proceed prompts.
            checkOsVersion(di, pl, isNew);

            // The machine record must exist before transporter setup, because the add, deploy and
            // update requests all carry it.
            PhysicalMachine pm = createOrUpdatePhysicalMachine(di);

            configureTransporterResponse = configureTransporter(pm, di, pl);

            final TransporterHost th = configureTransporterResponse.transporterHost;

            // These checks run after setup because a transporter found on the machine record (the
            // first branch in configureTransporter) is not checked there for a key or for
            // accessibility.
            if (th.getRuntimeInfo().getKey() == null)
                throw new TransporterHasNoPreSharedKeyException(th);

            if (!th.isAccessible())
                throw new TransporterIsInaccessibleException(th);

            pl.report(60);

            boolean shouldSkipDiscovery = false;
            String skipDiscoveryReason = null;

            // Discovery is skipped only for an existing Linux item that reuses an existing agent,
            // and only while the transporter host holds any exclusive or shared lock.
            if (!isNew
                    && di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX)
                    && di.getUseExistingAgent()) {

                LockedStatus lockedStatus = lockService.getLockedStatus(th);
                shouldSkipDiscovery = lockedStatus.isExclusive() || lockedStatus.isShared();
                // The reason logged is the value of the first lock reason; it is an empty string
                // when the lock has no reasons.
                skipDiscoveryReason = lockedStatus.getLockReasons().isEmpty()
                        ? ""
                        : lockedStatus.getLockReasons().iterator().next().getValue();

            }

            // A skipped discovery still counts as success: the item goes to OK, the updated event
            // is posted, and the unsupported-version alarms are checked against the machine from
            // before discovery.
            if (shouldSkipDiscovery) {

                alerter.l7warn(
                        Options.prefixedBy(di),
                        "physical.services.discovery.skip",
                        di.getHost(),
                        skipDiscoveryReason
                );

            } else {

                // The machine returned by discovery replaces pm, so the cluster-disk check and the
                // version alarms work on the discovered data.
                pm = physicalMachineService.discover(new DiscoverPhysicalMachineRequest(pm));

                pl.report(85);

                checkClusterDisk(di, pm, isNew);

                pl.report(90);

                try {

                    // Synchronous run for physical hypervisors. Any failure is only logged, so the
                    // refresh still ends in the OK state.
                    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.PHYSICAL));

                } catch (final Throwable t) {

                    alerter.error(t);
                }

            }

            alerter.updateProgressAndDescription(event, 100, null);

            // The item returned by setState replaces di, so the updated event and the tenant
            // refresh use the saved state.
            di = physicalDiscoveryItemService.setState(di, Stateful.STATE.OK, false, EventError326.class);

            final DateTime finishDate = DatetimeUtils.getCurrentDatetime();

            // Elapsed time is in whole seconds. For example, a start at 10:00:00 and a finish at
            // 10:01:30.7 give 90.
            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdatedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                            di,
                            isNew
                    )
            );

            refreshTenantInventory(di);

            checkAndDisplayUnSupportedVersionProtectionAlarms(di, pm);

        } catch (final Throwable t) {

            // Failure path. Each reporting step after the failed event is guarded separately, so
            // the item is still marked INACCESSIBLE when handleFailure fails.
            alerter.error(t);

            alerter.eventInfo(
                    EventConstants.SOURCE.DISCOVERY,
                    new DiscoveryItemUpdateFailedEvent(
                            discoveryItemEventInfo,
                            Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                            di,
                            isNew
                    )
            );

            // Removes a transporter that was created in this refresh when a later step failed,
            // such as a missing key, an inaccessible transporter or a failed discovery.
            cleanupTransporter(configureTransporterResponse);

            // handleFailure classifies t by its root cause, so the wrapping added by
            // configureTransporter does not hide the exception type.
            try {

                handleFailure(di, preferredErrorTarget, t);

            } catch (final Throwable t1) {

                alerter.error(t1);
            }

            try {

                // Marked INACCESSIBLE first; then the tenant helper receives an alert whose title
                // and text are localised with the item's name and the physical machine type name.
                physicalDiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);

                // MT80
                Alert alert = new Alert(0L,
                        Lang.get("notification.mt80.title", di.getName(), Lang.get("name.physical.pm")),
                        Lang.get("notification.mt80.text", di.getName(), Lang.get("name.physical.pm"))
                );
                changeStateForDIsInTenant(di, false, true, alert);

            } catch (final Throwable t1) {

                alerter.error(t1);
            }
        }
    }

    /**
     * Builds a listener over the range 0 to 100. Each report sets the item's progress and updates
     * the started event, each in its own try, so a failure in one is logged and does not stop the
     * other. Reports run as the system account of the tenant captured when the listener is built,
     * whichever thread later calls report.
     */
    private ProgressListener getProgressListener(
            Event event,
            PhysicalDiscoveryItem di
    ) {

        // Captured once, outside the callback, so every report uses the tenant of the thread that
        // started the refresh.
        final BasicAccountInfo accountInfo = BasicAccountInfo.create();

        return ProgressListener.create(0, 100, progress -> new RunAsClosure() {

                        @Override
                        public <T> T execute() throws Exception {

                            try {

                                hypervisorDiscoveryService.setProgress(di, progress);

                            } catch (final HypervisorDiscoveryServiceException e) {

                                alerter.error(e);
                            }

                            try {

                                alerter.updateProgressAndDescription(event, progress, null);

                            } catch (final EventServiceException e) {

                                alerter.error(e);
                            }

                            // The closure's result is unused; the report only needs the side
                            // effects.
                            return null;
                        }

                    }.runAsSystemNoException(accountInfo.getTenantIdentifier()));
    }

    /**
     * Checks the target's OS version before any transporter work. The checks are skipped when the
     * item is confirmed (its confirmToProceed flag is cleared), when a Windows item has the skip
     * setting, or when the item reuses an existing agent. Otherwise it locks the host, detects the
     * OS over CIFS or SSH, and lets PhysicalMachineService reject an unsupported OS by throwing.
     * The early returns for the existing agent and for a refused lock report no 20 percent
     * progress and log no completion.
     */
    private void checkOsVersion(
            PhysicalDiscoveryItem di,
            final ProgressListener pl,
            boolean isNew
    ) throws Exception {

        boolean skipOsChecking;

        alerter.l7info(Options.prefixedBy(di),
                "physical.services.discovery.os.version.check.starting", di.getHost());

        Instant start = Instant.now();

        pl.report(5);

        // Reattached only into the local variable; the caller's instance is not replaced.
        di = gr.reattach(di);

        // A confirmed item skips the version check. A pending confirmToProceed prompt is cleared
        // so it is not shown again.
        if (di.getConfirmed()) {

            if (di.getConfirmToProceed()) {
                physicalDiscoveryItemService.setConfirmToProceed(di, false, null);
            }

            pl.report(20);
            alerter.l7info(Options.prefixedBy(di),
                    "physical.services.discovery.skip.version.check");

            return;
        }

        if (PhysicalDiscoveryItem.TYPE.WINDOWS.equals(di.getType())) {

            skipOsChecking = settingsService.getBooleanValue("system.physical.skip.os.checking", false);

            if (skipOsChecking) {

                pl.report(20);
                alerter.l7info(
                        Options.prefixedBy(di),
                        "physical.services.discovery.skip.version.check.expert");

                return;
            }

        }

        // Items that reuse an existing agent skip detection; a missing agent is reported later by
        // configureTransporter.
        if (di.getUseExistingAgent()) {
            return;
        }

        LockResult lock = null;

        try {

            // The exclusive lock is keyed on the host string, so two items pointing at the same
            // host cannot run OS detection at the same time.
            final LockRequest lockRequest = LockRequest.exclusive(
                    di.getHost(),
                    LockOwner.create("Detect OS version"),
                    LockingConstants.LOCK_REASON.DISCOVER);

            lock = lockService.lock(lockRequest);

            // When the lock is refused, the check is skipped with a warning and the refresh
            // continues as if the OS had passed. The finally block still unlocks the refused
            // result.
            if (lock.notGranted()) {

                alerter.l7warn("physical.services.discovery.version.check.cannot.lock", di.getHost());
                return;
            }

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setHostname(di.getHost())
                    .setCredentials(getEntranceCredentials(di));

            // Detection goes through the proxy transporter information that PhysicalUtils derives
            // from the item.
            TransporterHostProxyInfoDto transporterHostProxyInfoDto = PhysicalUtils.getTransporterHostProxyInfoDtoByDi(gr, di);
            endpointInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

            if (PhysicalDiscoveryItem.TYPE.WINDOWS.equals(di.getType())) {

                endpointInfo
                        .setOs(PackageDeploymentService.OS.WINDOWS)
                        .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS);

            } else if (PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType())) {

                endpointInfo
                        .setOs(PackageDeploymentService.OS.LINUX)
                        .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                        .setPort(di.getSshPort());
            } else {
                // Any item type other than WINDOWS or LINUX fails here and reaches handleFailure
                // through doRefresh.
                throw new FeatureNotSupportedException();
            }

            // The requester info carries the company from the product version.
            DetectOsVersionRequest detectOsVersionRequest = new DetectOsVersionRequest()
                    .setRequesterInfo(new RequesterInfo(VersionService.getProductVersion().getCompany()))
                    .setEndpointInfo(endpointInfo);

            // A new deployment service is built for each check, using this operation's normal and
            // dump loggers.
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            final DetectOsVersionResponse response = packageDeploymentService.detectOsVersion(detectOsVersionRequest);

            pl.report(20);

            // Only a zero exit code leads to the supported-OS check; any other exit code skips it
            // and the refresh continues.
            if (response.getExitCode() == 0) {
                physicalMachineService.checkSupportedOs(isNew, response.getOsName(), response.getOsVersion());
            }

        } finally {

            lockService.unlock(lock);
        }

        // Integer division truncates to whole seconds; for example, 2999 ms is logged as 2.
        long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;

        alerter.l7info(Options.prefixedBy(di),
                "physical.services.discovery.os.version.check.done", di.getHost(), timeElapsed);
    }

    /**
     * Runs after machine discovery. A confirmed item skips the check and clears its pending
     * confirmToProceed prompt. For a new item, a cluster disk aborts the refresh with
     * MachineHasClusterDiskException, which handleFailure turns into a HAS_CLUSTER_DISK
     * confirm-to-proceed prompt. An existing item only gets an EventError326 warning, raised once
     * and tracked by the item's error326Shown flag.
     */
    private void checkClusterDisk(PhysicalDiscoveryItem di,
                                  PhysicalMachine pm,
                                  boolean isNew) throws Exception {

        di = gr.reattach(di);

        if (di.getConfirmed()) {

            if (di.getConfirmToProceed()) {

                physicalDiscoveryItemService.setConfirmToProceed(di, false, null);
            }

            alerter.l7info(Options.prefixedBy(di),
                    "physical.services.discovery.skip.cluster.disks.check");

            return;
        }

        final boolean hasClusterDisk = physicalMachineService.hasClusterDisk(pm);

        if (hasClusterDisk) {

            if (isNew) {

                // The flag is set before throwing, so once the user confirms and the item is
                // refreshed again, the warning branch does not fire a second time.
                physicalDiscoveryItemService.setError326Shown(di, true);

                throw new MachineHasClusterDiskException();
            }

            // Without this flag, every refresh of an existing item with a cluster disk would raise
            // the warning again.
            if (!di.getError326Shown()) {

                alerter.alarmWarning(EventConstants.SOURCE.DISCOVERY, new EventError326(di));
                physicalDiscoveryItemService.setError326Shown(di, true);
            }
        }
    }

    /**
     * Converts the item's stored credentials into the form the deployment and transporter services
     * take.
     */
    private EntranceCredentials getEntranceCredentials(PhysicalDiscoveryItem di) {

        return CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di));
    }

    /**
     * Resolves the transporter host for the machine in stages. First it looks for a transporter
     * already linked to the machine. Next, for items reusing an agent, it takes the first
     * accessible transporter on the host. Failing both, it locks the host and detects a key and a
     * transporter over the network. It then deploys a new physical transporter when nothing is
     * present, registers a found agent, or updates an already known one. Afterwards it syncs the
     * key, rediscovers when needed, and rejects a transporter already tied to another item. On any
     * failure, a transporter created in this call is cleaned up and the failure is wrapped.
     */
    private AbstractDiscoveryOperation.ConfigureTransporterResponse configureTransporter(
            PhysicalMachine pm,
            PhysicalDiscoveryItem di,
            final ProgressListener pl
    ) throws Exception {

        TransporterHost transporterHost = null;
        boolean transporterWasCreated = false;
        boolean transporterWasDeployed = false;
        boolean runDeploy = false;
        boolean runDiscovery = false;
        boolean physicalAgentDetected = false;

        String key = null;
        LockResult deployLock = null;

        try {

            alerter.l7info(Options.prefixedBy(pm),
                    "physical.services.discovery.setup.transporter", pm.getHostnameOrIp());

            Instant start = Instant.now();

            // A transporter already linked to this machine skips both the reuse path and network
            // detection, and goes straight to the update branch below.
            transporterHost = physicalTransporterHostService.getTransporterOnPhysicalMachine(pm);

            // Passed to detection, deployment, key injection and discovery, so all host access
            // goes through the same proxy.
            final TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            // Reuse path. The first accessible transporter registered for the host must be usable
            // for physical machines and must hold a key; otherwise a specific exception is thrown
            // for handleFailure.
            if (transporterHost == null && di.getUseExistingAgent()) {

                transporterHost = transporterHostService.getFirstAccessibleTransporterByHost(di.getHost());

                if (transporterHost == null) throw new NoAgentDetectedException();

                if (!transporterService.canBeUsedForPhysical(transporterHost)) {
                    throw new TransporterCannotBeUsedException(transporterHost);
                }

                if (transporterHost.getRuntimeInfo().getKey() == null)
                    throw new TransporterHasNoPreSharedKeyException(transporterHost);

                // The agent kind is decided by the transporter's version; it sets both the
                // confirmation rule and the record type.
                physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());

                if (physicalAgentDetected) {

                    // A physical agent needs confirmation only when it has Oracle RMAN deployment
                    // info but no physical deployment info. Any non-physical transporter always
                    // needs confirmation. Both checks are skipped once the item is confirmed.
                    if (transporterHost.getOracleRmanDeploymentInfo() != null && transporterHost.getPhysicalDeploymentInfo() == null
                            && !di.getConfirmed()) {
                        throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT);
                    }

                } else if (!di.getConfirmed()) {
                    throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER);
                }

                // The registered type is brought in line with the detected kind: PHYSICAL for a
                // physical agent, UNIVERSAL otherwise.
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

            // Network detection path, reached only when no transporter was found above. The host
            // lock taken here is released in finally.
            if (transporterHost == null) {

                deployLock = lockHostForTransporterDetectionOrDeployment(di.getHost());

                // Any item type other than WINDOWS is probed as LINUX. The SSH port is passed in
                // either case.
                DetectTransporterKeyOnHostResponse detectTransporterKeyOnHostResponse =
                        transporterService.detectTransporterKeyOnHost(
                                new DetectTransporterKeyOnHostRequest()
                                        .setType(TransporterHost.TYPE.PHYSICAL)
                                        .setTargetOs(di.getType().equals(PhysicalDiscoveryItem.TYPE.WINDOWS)
                                                ? DetectTransporterKeyOnHostRequest.TARGET_OS.WINDOWS
                                                : DetectTransporterKeyOnHostRequest.TARGET_OS.LINUX)
                                        .setHost(di.getHost())
                                        .setProxyTransporterHost(proxyTransporter)
                                        .setEntranceCredentials(getEntranceCredentials(di))
                                        .setSshPort(di.getSshPort())
                        );

                // A key is kept only when the response reports one on the host; otherwise key
                // stays null and may be injected later.
                if (detectTransporterKeyOnHostResponse.isPresentOnHost()) {
                    key = detectTransporterKeyOnHostResponse.getKey();
                }

                pl.report(25);

                boolean isNewDi = di.getStateInfo().getChangeStatus().createIsPending();

                DetectTransporterOnHostRequest detectTransporterOnHostRequest =
                        new DetectTransporterOnHostRequest(pm.getHostnameOrIp(), key, proxyTransporter);

                // New items use quick detection.
                detectTransporterOnHostRequest.setQuickDetection(isNewDi);

                DetectTransporterOnHostResponse detectionResponse =
                        transporterService.detectTransporterOnHost(detectTransporterOnHostRequest);

                // A deploy is planned only when no transporter answers on the host at all.
                runDeploy = !detectionResponse.isPresentOnHost();

                physicalAgentDetected = DeployUtils.isPhysicalTransporter(detectionResponse.getVersion());

                if (detectionResponse.isPresentOnHost()) {

                    transporterHost = detectionResponse.getTransporterHost();

                    // Detection can report a present transporter without a registered
                    // TransporterHost. In that case the usability, key and type steps are skipped,
                    // transporterHost stays null, and the add branch below registers it.
                    if (transporterHost != null) {

                        if (!transporterService.canBeUsedForPhysical(transporterHost)) {
                            throw new TransporterCannotBeUsedException(transporterHost);
                        }

                        if (transporterHost.getRuntimeInfo().getKey() == null) {
                            throw new TransporterHasNoPreSharedKeyException(transporterHost);
                        }
                    }

                    // Same confirmation rules as the reuse path, except that the RMAN check also
                    // requires a registered host.
                    if (physicalAgentDetected) {

                        if (transporterHost != null && transporterHost.getOracleRmanDeploymentInfo() != null && transporterHost.getPhysicalDeploymentInfo() == null
                                && !di.getConfirmed()) {
                            throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT);
                        }

                    } else if (!di.getConfirmed()) {
                        throw new TransporterConfirmationException(CommonConstants.CONFIRM_REASON.REUSE_TRANSPORTER);
                    }

                    if (transporterHost != null) {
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

            pl.report(30);

            // With no registered host, a new transporter is either deployed, when nothing was
            // detected, or registered for the agent that was detected.
            if (transporterHost == null) {

                if (runDeploy) {

                    // Deploy path. transporterWasCreated is set right after the record exists, so
                    // a failure during install or discovery still triggers cleanup.
                    final DeployPhysicalTransporterRequest request = constructDeployPhysicalTransporterRequest(pm);

                    EditTransporterResponse response = physicalTransporterService.deploy(request);
                    transporterHost = response.getTransporterHost();
                    transporterWasCreated = true;
                    pl.report(35);

                    alerter.l7info(Options.prefixedBy(pm),
                            "physical.services.discovery.deploy.transporter", pm.getHostnameOrIp());

                    final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                            .setTransporterHost(transporterHost)
                            .setProxyTransporterHost(proxyTransporter)
                            .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.NONE);

                    // A fresh deployment is discovered with UPGRADE_MODE.NONE; the later
                    // rediscovery uses MUST_UPGRADE_OUTDATED.
                    transporterService.deployAndDiscover(discoverRequest);

                    transporterWasDeployed = true;

                    transporterHost = gr.reattach(transporterHost);

                    // A deployed transporter that did not reach OK after discovery aborts setup
                    // with the localised "inaccessible" message.
                    if (!transporterHost.getState().equals(Stateful.STATE.OK)) {
                        throw new TransporterServiceException(
                                Lang.get("physical.services.discovery.deploy.transporter.inaccessible")
                        );
                    }

                    // Detects or injects the key on the new transporter. runDiscovery stays false
                    // here, but the key comparison below can still set it.
                    DetectOrInjectKeyResponse detectOrInjectKeyResponse
                            = transporterService.detectOrInjectKey(transporterHost, proxyTransporter);
                    key = detectOrInjectKeyResponse.getKey();

                    pl.report(40);

                } else {

                    // Registration path for a detected agent: physical agents go through the
                    // physical service and all others through the universal service.
                    EditTransporterResponse response;

                    if (physicalAgentDetected) {

                        final AddPhysicalTransporterRequest request = constructAddPhysicalTransporterRequest(pm);
                        response = physicalTransporterService.add(request);

                    } else {

                        final AddUniversalTransporterRequest request = constructAddUniversalTransporterRequest(pm);
                        response = universalTransporterService.add(request);
                    }

                    transporterHost = response.getTransporterHost();

                    transporterWasCreated = true;
                    // A newly registered record has not been discovered yet, so discovery always
                    // runs afterwards.
                    runDiscovery = true;

                    // A key found during detection is reused; only when none was found is one
                    // detected or injected through the registered transporter.
                    if (key == null) {
                        DetectOrInjectKeyResponse detectOrInjectKeyResponse = transporterService.detectOrInjectKey(transporterHost, proxyTransporter);
                        key = detectOrInjectKeyResponse.getKey();
                    }
                }

            } else {

                // Update path for a transporter that is already registered. When the item's host
                // differs from the transporter's host, another registered transporter with the
                // item's host and the same port but a different id aborts with
                // DifferentPhysicalMachineException.
                try {
                    if (!di.getHost().equals(transporterHost.getHost())) {

                        TransporterHost existingTransporter =
                                transporterHostService.getByHostAndPort(di.getHost(), transporterHost.getPort());

                        if (existingTransporter != null && !Objects.equals(existingTransporter.getId(), transporterHost.getId())) {
                            throw new DifferentPhysicalMachineException();
                        }
                    }

                    // Recomputed from the registered version, because this path may not have run
                    // network detection.
                    physicalAgentDetected = DeployUtils.isPhysicalTransporter(transporterHost.getRuntimeInfo().getVersion());

                    EditTransporterResponse response;

                    if (physicalAgentDetected) {

                        final UpdatePhysicalTransporterRequest request =
                                createUpdatePhysicalTransporterRequest(pm, transporterHost);
                        response = physicalTransporterService.update(request);

                    } else {

                        final UpdateUniversalTransporterRequest request =
                                createUpdateUniversalTransporterRequest(pm, transporterHost);
                        response = universalTransporterService.update(request);
                    }

                    transporterHost = response.getTransporterHost();

                } catch (final Exception e) {

                    // Only the different-machine case propagates. Any other update failure is
                    // dropped, with a warning when its root cause is a lock failure, and setup
                    // continues with transporterHost as it was before the update.
                    if (e instanceof DifferentPhysicalMachineException) throw e;

                    final Throwable cause = ExceptionUtils.getRootCause(e);

                    if (cause instanceof LockServiceException) {
                        alerter.l7warn(Options.prefixedBy(pm),
                                "physical.services.discovery.setup.transporter.skip");
                    }
                }

            }

            pl.report(45);

            // The stored key is replaced when a detected or injected key differs, which also
            // forces rediscovery. For example, stored null and detected "k" means updateKey, then
            // discover. In the two earlier branches key stays null and nothing changes here.
            if (key != null && !key.equals(transporterHost.getRuntimeInfo().getKey())) {

                transporterHostService.updateKey(transporterHost, key);
                runDiscovery = true;
            }

            // Rediscovery here may upgrade an outdated transporter; the refreshed host is
            // reattached afterwards.
            if (runDiscovery) {

                final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(transporterHost)
                        .setProxyTransporterHost(proxyTransporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);

                transporterService.discover(discoverRequest);

                transporterHost = gr.reattach(transporterHost);
            }

            pl.report(50);

            // Effectively-final copy, so the anonymous read closure can capture it.
            final TransporterHost finalTh = transporterHost;

            // Follows transporter, then physical deployment info, then machine, then discovery
            // item, inside a read closure, and reattaches each entity on the way.
            final PhysicalDiscoveryItem existingDi = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    final TransporterHost localTh = gr.reattach(finalTh);
                    return (T) gr.reattach(localTh.getPhysicalDeploymentInfo().getPhysicalMachine().getDiscoveryItem());
                }
            });

            // The transporter's machine belongs to another item. This is rejected unless the
            // allow-duplicated setting is true.
            if (!di.getId().equals(existingDi.getId())) {

                final boolean allowDuplicated = settingsService.getBooleanValue("system.inventory.allow.duplicated", false);

                if (!allowDuplicated) {
                    alerter.l7warn("physical.services.discovery.duplicated.transporter", existingDi.getName());
                    throw new DuplicatePhysicalMachineException(existingDi);
                }
            }

            long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;

            alerter.l7info(Options.prefixedBy(pm),
                    "physical.services.discovery.setup.transporter.done", pm.getHostnameOrIp(), timeElapsed);

            return new AbstractDiscoveryOperation.ConfigureTransporterResponse(transporterHost, transporterWasCreated, transporterWasDeployed);

        } catch (final Throwable t) {

            // Only a transporter created in this call is cleaned up. The deployed flag is passed
            // along with it.
            if (transporterWasCreated) {
                cleanupTransporter(new AbstractDiscoveryOperation.ConfigureTransporterResponse(transporterHost, transporterWasCreated, transporterWasDeployed));
            }

            // Wrapped; handleFailure later unwraps to the root cause to classify it.
            throw new PhysicalDiscoveryServiceException(t);

        } finally {

            // deployLock is non-null only when the network detection path ran.
            if (deployLock != null)
                lockService.unlock(deployLock);
        }
    }

    /**
     * Deploy request for a new transporter named after the machine and addressed by the machine's
     * host name or IP, filled with the defaults from fillDefaultData.
     */
    private DeployPhysicalTransporterRequest constructDeployPhysicalTransporterRequest(
            PhysicalMachine pm
    ) {

        DeployPhysicalTransporterRequest request = new DeployPhysicalTransporterRequest();

        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(pm.getName());

        fillDefaultData(request);

        return request;
    }

    /**
     * Same as the deploy request, but registers an already present physical agent instead of
     * installing one.
     */
    private AddPhysicalTransporterRequest constructAddPhysicalTransporterRequest(
            PhysicalMachine pm
    ) {

        AddPhysicalTransporterRequest request = new AddPhysicalTransporterRequest();

        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(pm.getName());

        fillDefaultData(request);

        return request;
    }

    /**
     * Same as the physical add request, but for a non-physical agent, sent through the universal
     * transporter service.
     */
    private AddUniversalTransporterRequest constructAddUniversalTransporterRequest(
            PhysicalMachine pm
    ) {

        AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();

        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(pm.getName());

        fillDefaultData(request);

        return request;
    }

    /**
     * Defaults shared by every add and deploy request: port, data port range and load factor from
     * CommonConstants, additional load factor 0, AUTO logging, modification prevented, neither
     * firewalled nor local. The description is localised with the branded application name.
     */
    private void fillDefaultData(AddTransporterRequest request) {

        Integer port = CommonConstants.DEFAULT_TRANSPORTER_PORT;
        Integer rangeStart = CommonConstants.DEFAULT_TRANSPORTER_RANGE_START;
        Integer rangeEnd = CommonConstants.DEFAULT_TRANSPORTER_RANGE_END;
        Integer maxLoad = CommonConstants.DEFAULT_LOAD_FACTOR;
        final String applicationName = BrandingResolver.getApplicationName();

        request.setDescription(Lang.get("physical.services.discovery.transporter.injected.description", applicationName))
                .setLoadFactor(maxLoad)
                .setAdditionalLoadFactor(0)
                .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(port)
                .setDataPortRangeStart(rangeStart)
                .setDataPortRangeEnd(rangeEnd);
    }

    /**
     * Copies the transporter's current settings into an update, but takes the host from the
     * machine and forces modification prevented, not firewalled and not local. The id selects the
     * record to update.
     */
    private UpdatePhysicalTransporterRequest createUpdatePhysicalTransporterRequest(
            PhysicalMachine pm,
            TransporterHost transporterHost
    ) {

        UpdatePhysicalTransporterRequest request = new UpdatePhysicalTransporterRequest();

        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(transporterHost.getName())
                .setDescription(transporterHost.getDescription())
                .setLoadFactor(transporterHost.getLoadFactor())
                .setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor())
                .setLoggingLevel(transporterHost.getLoggingLevel())
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(transporterHost.getPort())
                .setDataPortRangeStart(transporterHost.getDataPortRangeStart())
                .setDataPortRangeEnd(transporterHost.getDataPortRangeEnd())
                .setProxyTransporter(transporterHost.getIsProxyTransporter());

        request.setId(transporterHost.getId());

        return request;
    }

    /**
     * Same as the physical update request, but also forces the record's type to UNIVERSAL.
     */
    private UpdateUniversalTransporterRequest createUpdateUniversalTransporterRequest(
            PhysicalMachine pm,
            TransporterHost transporterHost
    ) {

        UpdateUniversalTransporterRequest request = new UpdateUniversalTransporterRequest();

        request.setPhysicalMachine(pm)
                .setHost(pm.getHostnameOrIp())
                .setName(transporterHost.getName())
                .setDescription(transporterHost.getDescription())
                .setLoadFactor(transporterHost.getLoadFactor())
                .setAdditionalLoadFactor(transporterHost.getAdditionalLoadFactor())
                .setLoggingLevel(transporterHost.getLoggingLevel())
                .setPreventModification(true)
                .setFirewalled(false)
                .setLocal(false)
                .setPort(transporterHost.getPort())
                .setDataPortRangeStart(transporterHost.getDataPortRangeStart())
                .setDataPortRangeEnd(transporterHost.getDataPortRangeEnd())
                .setProxyTransporter(transporterHost.getIsProxyTransporter())
                .setType(TransporterHost.TYPE.UNIVERSAL);

        request.setId(transporterHost.getId());

        return request;
    }

    /**
     * Classifies the root cause of a doRefresh failure into at most one flag, in the order of the
     * instanceof chain, and picks an alarm in a separate priority order. It reports the alarm as
     * an alarm or as an alert attached to the item. Confirm-to-proceed cases are always attached,
     * and the item's confirmToProceed is set with a reason. For a new item, its contents are
     * removed afterwards. Reporting errors are logged, not thrown.
     */
    private void handleFailure(
            PhysicalDiscoveryItem di,
            AbstractRequest.ERROR_TARGET preferredErrorTarget,
            Throwable originalException
    ) {
        boolean isDuplicate = false;
        boolean isDifferent = false;
        boolean isInvalidLogin = false;
        boolean isAccessDenied = false;
        boolean isAboveSupportedServerVersion = false;
        boolean isOsVersionNotSupported = false;
        boolean isCannotConnectToNetworkShare = false;
        boolean isWrongPlatform = false;
        boolean isBelowSupportedServerVersion = false;
        boolean isHasClusterDisk = false;
        boolean isNoAgentDetected = false;
        boolean isNoResponse = false;
        boolean isNoResponseToProxy = false;
        boolean isNoResponseToProxyViaSocket = false;
        boolean isTransporterConfirmation = false;
        boolean isTransporterCannotBeUsed = false;
        boolean isTransporterHasNoPreSharedKey = false;
        boolean isTransporterInaccessible = false;
        String sharePath = null;
        String host = null;
        TransporterHostProxyInfoDto transporterHostProxyInfoDto = null;
        int port = 0;

        final boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
        final boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

        PhysicalDiscoveryItem existingDi = null;

        CommonConstants.CONFIRM_REASON confirmReason = null;

        TransporterHost transporterHost = null;

        // Classification uses the root cause, so exceptions wrapped by configureTransporter or by
        // service layers still match their specific types.
        Throwable rootCause = Utils.getRootCause(originalException);

        // The first matching test wins. For example, a root cause that counts both as an SMB
        // access-denied and as not-authorized is reported only as access denied.
        if (rootCause instanceof OsNotSupportedException) {

            isOsVersionNotSupported = true;
            confirmReason = CommonConstants.CONFIRM_REASON.UNSUPPORTED;

        } else if (rootCause instanceof AboveSupportedServerVersionException) {

            isAboveSupportedServerVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.NEW_VERSION;

        } else if (rootCause instanceof BelowSupportedServerVersionException) {

            isBelowSupportedServerVersion = true;
            confirmReason = CommonConstants.CONFIRM_REASON.OLD_VERSION;

        } else if (rootCause instanceof MachineHasClusterDiskException) {

            isHasClusterDisk = true;
            confirmReason = CommonConstants.CONFIRM_REASON.HAS_CLUSTER_DISK;

        } else if (SmbUtils.isAccessDeniedException(rootCause)
                || SshUtils.isAccessDeniedException(rootCause)
                || DeployUtils.isAccessDeniedException(rootCause)
        ) {

            isAccessDenied = true;

        } else if (SmbUtils.isNotAuthorizedException(rootCause)
                || SshUtils.isNotAuthorizedException(rootCause)) {

            isInvalidLogin = true;

        } else if (rootCause instanceof DuplicatePhysicalMachineException) {

            isDuplicate = true;
            existingDi = ((DuplicatePhysicalMachineException) rootCause).getExistingDi();

        } else if (rootCause instanceof CannotConnectToNetworkShareException) {

            isCannotConnectToNetworkShare = true;
            sharePath = ((CannotConnectToNetworkShareException) rootCause).getSharePath();

        } else if (rootCause instanceof WrongPlatformException) {

            isWrongPlatform = true;

        } else if (rootCause instanceof NoAgentDetectedException) {

            isNoAgentDetected = true;

        } else if (rootCause instanceof TimeoutException) {

            transporterHostProxyInfoDto = ((TimeoutException) rootCause).getTransporterHostProxyInfoDto();

            if (Objects.nonNull(transporterHostProxyInfoDto)) {

                if (((TimeoutException) rootCause).isProxyError()) {
                    isNoResponseToProxyViaSocket = true;
                } else {
                    isNoResponseToProxy = true;
                }

            } else {
                isNoResponse = true;
            }

            host = ((TimeoutException) rootCause).getHost();
            port = ((TimeoutException) rootCause).getPort();

        } else if (rootCause instanceof IOException) {

            if (rootCause.getMessage() != null
                    && com.nakivo.proxy.utils.Utils.PROXY_CONNECTION_SOCKET_ERRORS.stream()
                    .filter(item -> rootCause.getMessage().contains(item))
                    .count() > 0) {

                isNoResponseToProxyViaSocket = true;
            }

        } else if (rootCause instanceof TransporterConfirmationException) {

            isTransporterConfirmation = true;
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

        // A different-machine failure is flagged only for existing items; for a new item it falls
        // through to the connection test or the generic alarm.
        if (!isNew && rootCause instanceof DifferentPhysicalMachineException) {
            isDifferent = true;
        }

        // Only the agent-not-detected and transporter-confirmation alarms keep their own title
        // when attached as an alert; every other alarm gets the add, edit or refresh title.
        boolean preserveTitle = false;
        AbstractEvent alarm;

        // The alarm order differs from the classification order. The connection test runs on the
        // root cause itself, before the agent, timeout, proxy and transporter flags, so any root
        // cause it accepts gets PhysicalCannotConnectAlarm even when one of those later flags is
        // set.
        if (isBelowSupportedServerVersion) {

            alarm = new PhysicalBelowSupportedOsVersionAlarm(di);

        } else if (isAboveSupportedServerVersion) {

            alarm = new PhysicalAboveSupportedOsVersionAlarm(di);

        } else if (isHasClusterDisk) {

            alarm = new PhysicalMachineHasClusterDiskAlarm(di);

        } else if (isOsVersionNotSupported) {

            alarm = new PhysicalOsNotSupportedAlarm(di);

        } else if (isAccessDenied) {

            alarm = new PhysicalAccessDeniedAlarm(di);

        } else if (isInvalidLogin) {

            alarm = new EventError56(di, getDiTypeName());

        } else if (isDifferent) {

            alarm = new PhysicalCannotEditParametersAlarm(di);

        } else if (isDuplicate) {

            alarm = new EventError64(di, getDiTypeName(), existingDi);

        } else if (isCannotConnectToNetworkShare) {

            alarm = new PhysicalCannotConnectToNetworkShareAlarm(di, sharePath);

        } else if (isWrongPlatform) {

            alarm = new PhysicalWrongPlatformAlarm(di);

        } else if (isConnectionException(rootCause)) {

            alarm = new PhysicalCannotConnectAlarm(di);

        } else if (isNoAgentDetected) {

            alarm = new PhysicalAgentNotDetectedAlarm(di);
            preserveTitle = true;
        } else if (isNoResponse) {

            alarm = new PhysicalNoResponseAlarm(di, host, port);

        } else if (isNoResponseToProxy) {

            alarm = new PhysicalNoResponseProxyAlarm(di, host, port);

        } else if (isNoResponseToProxyViaSocket) {

            alarm = new EventError53(di, getDiTypeName());

        } else if (isTransporterConfirmation) {

            alarm = new TransporterConfirmationAlarm(di, confirmReason);
            preserveTitle = true;

        } else if (isTransporterCannotBeUsed) {

            alarm = new TransporterCannotBeUsedAlarm(di, di.getHost(), transporterHost);

        } else if (isTransporterInaccessible) {

            alarm = new EventError386(di, transporterHost);
        } else if (isTransporterHasNoPreSharedKey) {

            // The no-key case uses EventError387 when reported as an alarm and
            // TransporterHasNoPreSharedKeyAlarm when attached as an alert.
            if (preferredErrorTarget.isAlarm()) {
                alarm = new EventError387(di, transporterHost);
            } else {
                alarm = new TransporterHasNoPreSharedKeyAlarm(di, transporterHost);
            }
        } else {

            // Fallback for anything unclassified: the root cause's description goes into
            // EventError63.
            alarm = new EventError63(
                    di,
                    getDiTypeName(),
                    Utils.getDescription(rootCause),
                    getLearnMoreLinkForError63()
            );
        }

        try {

            // These five cases need the user to confirm before a refresh can proceed, so they are
            // never raised as alarms, even when the request prefers alarms.
            boolean isConfirmToProceed =
                    isAboveSupportedServerVersion || isHasClusterDisk || isOsVersionNotSupported || isTransporterConfirmation || isBelowSupportedServerVersion;

            if (preferredErrorTarget.isAlarm() && !isConfirmToProceed) {
                alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
            } else {
                String title = alarm.getTitle();

                if (!preserveTitle) {
                    // Title precedence is the same as in run: a pending create first, then pending
                    // changes, then a plain refresh.
                    title = Lang.get(
                            isNew
                                    ? "physical.event.di.cannot.add.title"
                                    : hasChanges
                                    ? "physical.event.di.cannot.edit.title"
                                    : "physical.event.di.cannot.refresh.title"
                    );
                }
                hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
            }

            // Stores the reason with the prompt; checkOsVersion and checkClusterDisk clear it once
            // the item is confirmed.
            if (isConfirmToProceed) {
                physicalDiscoveryItemService.setConfirmToProceed(di, true, confirmReason);
            }

            // A failed first refresh leaves no contents behind. This runs after the alert is
            // attached and the confirm reason is set.
            if (isNew) {
                removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
            }

        } catch (final Exception e) {

            alerter.error(e);
        }
    }

    /**
     * Finds the item's machine record, or builds one: LINUX for Linux items and WINDOWS for any
     * other type, with zero cores and size, the current time as the added date, and the condition
     * INACCESSIBLE until discovery fills it in. Name and host are copied from the item on every
     * call, so edits to the item reach the machine. The instance returned by gr.save is returned,
     * not the argument.
     */
    private PhysicalMachine createOrUpdatePhysicalMachine(PhysicalDiscoveryItem di) {

        PhysicalMachine pm = physicalMachineService.getByDi(di);

        // create
        if (pm == null) {

            PhysicalMachineGroup group = PhysicalUtils.getMachineGroup(di);

            pm = new PhysicalMachine()
                    .setType(di.getType().equals(PhysicalDiscoveryItem.TYPE.LINUX)
                            ? PhysicalMachine.TYPE.LINUX
                            : PhysicalMachine.TYPE.WINDOWS)
                    .setPhysicalMachineGroup(group)
                    .setDiscoveryItem(di)
                    .setCoreCount(0)
                    .setSize(0L)
                    .setAdded(DatetimeUtils.getCurrentDatetime());

            pm.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        }

        pm.setName(di.getName())
                .setHostnameOrIp(di.getHost());

        pm = gr.save(pm);

        return pm;
    }
}
