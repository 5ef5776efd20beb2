/*
 * Upgrades a batch of remote transporter hosts, each paired with a target tenant id, as one
 * tracked auto-update operation. run switches the auto-update state under LOCK and registers the
 * operation. It then raises an alarm for each host that cannot be upgraded and starts one thread
 * per upgradable host, with at most 20 running at once. These threads share a context holding a
 * latch, a running counter, a progress counter and the list of successful hosts. Once the upgrades
 * finish or the operation is stopped, run emits a finished or stopped event, then unregisters the
 * operation and writes the final state and execution result.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersFinishedEvent;
import com.company.product.services.autoupdate.core.event.UpdateRemoteTransportersStoppedEvent;
import com.company.product.services.autoupdate.core.operations.AutoUpdateOperation;
import com.company.product.services.autoupdate.execution.AutoUpdateExecutionService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateRemoteTransportersOperation extends AbstractOperation {

    ///////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ///////////////////////////////////////////////////////////////////////////////

    private static final int SAME_TIME_UPGRADE_TRANSPORTERS_MAX = 20;

    /**
     * Poll interval in milliseconds (5 s) for re-reading the running count while the concurrency
     * limit is reached.
     */
    private static final int CHECK_QUEUE_TASK_FREQUENCY = 1000 * 5;

    /**
     * Pause in milliseconds (15 s) between accessibility checks of a host after its upgrade in
     * non-multitenant mode.
     */
    private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING = 1000 * 15;

    /**
     * Because the retry loop pre-decrements, 20 allows at most 19 sleeps, about 285 s of waiting
     * per host.
     */
    private static final int WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES = 20;

    ///////////////////////////////////////////////////////////////////////////////
    // DEPENDENCY
    ///////////////////////////////////////////////////////////////////////////////

    @Autowired
    private TransporterService transporterService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    /**
     * Used to read the last execution at start and to finish it with counts at the end.
     */
    @Autowired
    private AutoUpdateExecutionService autoUpdateExecutionService;

    ///////////////////////////////////////////////////////////////////////////////
    // INNER CLASS
    ///////////////////////////////////////////////////////////////////////////////

    private static class TransporterAutoUpdateContext {

        /**
         * Set to 100 / count with integer division: 3 hosts give 33, so progress runs 1, 34, 67,
         * 100; 7 hosts give 14 and end at 99, and run then reports 100 itself when not stopped.
         */
        final int progressPerItem;
        final ProgressListener progressListener;
        /**
         * Sized to the number of upgradable hosts; each started task counts it down once in its
         * finally block.
         */
        final CountDownLatch latch;
        /**
         * Incremented on the launching thread before a task starts and decremented when it ends;
         * the launch loop reads it to throttle.
         */
        final AtomicInteger runningCount = new AtomicInteger(0);
        /**
         * Starts at 1 so the first report is nonzero.
         */
        final AtomicInteger progress = new AtomicInteger(1);
        /**
         * Captured on the thread that builds the context, so worker threads can restore the same
         * tenant identifier.
         */
        final String masterTid = MultitenancyInfoService.getTenantIdentifier();
        /**
         * The synchronized list from run, appended to concurrently by worker threads.
         */
        final List<TransporterHost> successfulList;

        public TransporterAutoUpdateContext(final int progressPerItem,
                                            final CountDownLatch latch,
                                            final List<TransporterHost> successfulList,
                                            final ProgressListener progressListener) {
            this.progressPerItem = progressPerItem;
            this.latch = latch;
            this.successfulList = successfulList;
            this.progressListener = progressListener;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // PUBLIC
    ///////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings({"PMD.NPathComplexity", "PMD.ExcessiveMethodLength"})
    public void run(final Collection<Map.Entry<TransporterHost, String>> transporterHosts) throws AutoUpdateServiceException {
        String failureReason = null;
        Operation operation = null;
        AutoUpdateExecution execution = null;
        // Records that this run switched the state, so the finally block restores a final state
        // only when it was changed here; if ensureValidStateForCreate throws, nothing is written
        // back.
        boolean stateUpdated = false;
        final int transporterCount = transporterHosts.size();
        // Synchronized because upgrade threads add to it concurrently while run later reads its
        // size.
        final List<TransporterHost> successfulList = Collections.synchronizedList(new ArrayList<>());
        // Start time of this run, passed to finishExecution.
        final DateTime now = DatetimeUtils.getCurrentDatetime();

        try {
            final ProgressListener progressListener = getProgressListener();
            operation = new AutoUpdateOperation(Lang.get("autoupdate.operation.update.remote.transporters.name"), progressListener);

            // The validity check and the state switch happen together under LOCK, so two runs
            // cannot both pass the check.
            synchronized (LOCK) {
                ensureValidStateForCreate();
                autoUpdateService.updateState(AutoUpdateState.STATE.UPDATING_REMOTE_TRANSPORTERS, null, progressListener);
                stateUpdated = true;
            }

            operationService.registerUnique(AUTO_UPDATE_VID, operation);
            // May be null; the finally block then skips finishExecution and only restores the
            // state.
            execution = autoUpdateExecutionService.getLastExecution();

            final List<TransporterHost> cannotBeUpgraded = new ArrayList<>();
            final List<Map.Entry<TransporterHost, String>> canBeUpgraded = new ArrayList<>();

            // Hosts are split with canBeUpgraded; the upgradable ones keep their target tenant id.
            transporterHosts.forEach(it -> {
                if (!canBeUpgraded(it.getKey())) {
                    cannotBeUpgraded.add(it.getKey());
                } else {
                    canBeUpgraded.add(it);
                }
            });

            processNonUpgradableTransporters(cannotBeUpgraded, progressListener);

            // Blocks until every started upgrade thread has ended, unless the operation was
            // stopped.
            processUpgradableTransporters(canBeUpgraded, progressListener, successfulList);

            if (operation.isStopped()) {
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersStoppedEvent(successfulList, operation.getDurationSeconds()));
            } else {
                progressListener.report(100);

                Thread.sleep(1000);

                // The total passed here is every input host, including those that could not be
                // upgraded.
                alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateRemoteTransportersFinishedEvent(successfulList, transporterHosts.size(), operation.getDurationSeconds()));
            }
        } catch (final Throwable t) {
            // Any failure, including an interrupt while waiting, becomes failureReason and marks
            // the execution FAILED.
            alerter.error(t);
            failureReason = Utils.getDescription(t);
        } finally {
            operationService.unregister(operation);

            final AutoUpdateState.STATE state;
            final AutoUpdateExecution.STATE executionState;
            // A failure gives COMPLETED/FAILED, a stop gives ABSENT/STOPPED, anything else
            // COMPLETED/SUCCEEDED; successfulList.size() is recorded in every case.
            if (failureReason != null || operation == null) {
                state = AutoUpdateState.STATE.COMPLETED;
                executionState = AutoUpdateExecution.STATE.FAILED;
            } else {
                if (operation.isStopped()) {
                    state = AutoUpdateState.STATE.ABSENT;
                    executionState = AutoUpdateExecution.STATE.STOPPED;
                } else {
                    state = AutoUpdateState.STATE.COMPLETED;
                    executionState = AutoUpdateExecution.STATE.SUCCEEDED;
                }
            }

            try {
                // The execution result is written only when a last execution was found; the final
                // state is written whenever this run switched to the updating state.
                if (execution != null) {
                    autoUpdateExecutionService.finishExecution(execution, executionState, now, failureReason, successfulList.size(), transporterCount);
                    autoUpdateService.updateState(state, failureReason, null, execution.getId(), successfulList.size(), transporterCount);
                } else if (stateUpdated) {
                    autoUpdateService.updateState(state, failureReason, null);
                }
            } catch (final Throwable t) {
                alerter.error(t);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ///////////////////////////////////////////////////////////////////////////////

    private void processNonUpgradableTransporters(final List<TransporterHost> transporterHosts, final ProgressListener progressListener) {
        // Each host gets one alarm and no upgrade attempt.
        for (final TransporterHost th : transporterHosts) {
            final AbstractEvent event;
            final RuntimeInfo runtimeInfo = th.getRuntimeInfo();

            // A host with runtime info but no API upgrade support gets EventError373 when its
            // runtime password is empty and EventError240 otherwise; a host without runtime info,
            // or one that does support API upgrade, gets EventError373.
            if (runtimeInfo != null && !TransporterVersionService.supportsUpgradeViaApi(th)) {
                if (StringUtils.isEmpty(runtimeInfo.getPassword())) {
                    event = new EventError373(th, (Integer) null);
                } else {
                    event = new EventError240(th);
                }
            } else {
                event = new EventError373(th, (Integer) null);
            }

            alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, event);
        }
    }

    private void processUpgradableTransporters(final Collection<Map.Entry<TransporterHost, String>> transporterHosts,
                                               final ProgressListener progressListener,
                                               final List<TransporterHost> successfulList) throws InterruptedException {
        final int count = transporterHosts.size();

        // With no upgradable hosts it returns early, which also avoids dividing by zero in 100 /
        // count.
        if (count == 0) {
            return;
        }

        final TransporterAutoUpdateContext context = new TransporterAutoUpdateContext(
                100 / count,
                new CountDownLatch(count),
                successfulList,
                progressListener);

        progressListener.report(context.progress.get());

        for (final Map.Entry<TransporterHost, String> pair : transporterHosts) {
            // The stop flag is checked before each launch, so hosts not yet launched are skipped
            // after a stop.
            if (progressListener.isStopped()) {
                break;
            }

            final TransporterHost th = pair.getKey();
            final String targetTid = pair.getValue();

            runUpgrade(th, targetTid, context);

            //// Wait while too many upgrades are running at the same time
            int runningCountCurrent = context.runningCount.get();

            // After each launch the loop waits, polling every 5 s, until fewer than 20 upgrades
            // are running, so at most 20 threads run at once.
            while (runningCountCurrent >= SAME_TIME_UPGRADE_TRANSPORTERS_MAX) {
                alerter.l7info("autoupdate.update.remote.transporter.waiting.in.queue", runningCountCurrent);

                ////// Gives some time to run an item in the queue
                Thread.sleep(CHECK_QUEUE_TASK_FREQUENCY);

                runningCountCurrent = context.runningCount.get();
            }
        }

        // When stopped, the wait is skipped because the latch would not reach zero for hosts never
        // launched; threads already started keep running.
        if (!progressListener.isStopped()) {
            //// Wait until remaining threads finish.
            context.latch.await();
        }
    }

    private void runUpgrade(final TransporterHost th,
                            final String targetTid,
                            final TransporterAutoUpdateContext context) {

        // Incremented before the thread starts so the throttle loop in the caller sees the new
        // task immediately.
        context.runningCount.incrementAndGet();

        final Runnable upgradeTask = () -> {
            // Copies the tenant captured in the context onto this worker thread before any service
            // call.
            MultitenancyInfoService.setTenantIdentifier(context.masterTid);

            try {
                alerter.l7info("autoupdate.update.remote.transporter.start", th.getName());

                // In multitenancy mode the upgrade runs as the target tenant, with a single
                // accessibility check and no retries.
                if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                    final boolean success = (Boolean) new RunAsClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() throws Exception {
                            upgradeTransporter(th);

                            final TransporterHost localTh = gr.reattach(th);

                            if (!localTh.isAccessible()) {
                                alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE,
                                        new EventError373(th, Lang.get("autoupdate.update.remote.transporter.inaccessible")));
                                return (T) Boolean.FALSE;
                            }
                            return (T) Boolean.TRUE;
                        }
                    }.runAs(targetTid);

                    // Only hosts that reattached as accessible are counted as successful.
                    if (success) {
                        context.successfulList.add(th);
                    }
                } else {

                    alerter.info("DEBUG: Updating transporter: " + th);
                    upgradeTransporter(th);
                    alerter.info("DEBUG: Transporter updated: " + th);
                    TransporterHost localTh = gr.reattach(th);

                    int retries = WAIT_REMOTE_TRANSPORTER_UPGRADING_RETRIES;

                    // Rechecks accessibility up to 19 times, 15 s apart, after the upgrade call
                    // returns.
                    while (!localTh.isAccessible() && --retries > 0) {
                        Thread.sleep(WAIT_REMOTE_TRANSPORTER_UPGRADING);

                        localTh = gr.reattach(th);
                    }

                    alerter.info("DEBUG: Reattaching transporter: " + localTh);

                    if (!localTh.isAccessible()) {
                        alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE,
                                new EventError373(th, Lang.get("autoupdate.update.remote.transporter.inaccessible")));
                    } else {
                        context.successfulList.add(th);
                    }

                    alerter.info("DEBUG: Transporter reattached: " + localTh);
                }
            } catch (final Throwable t) {

                alerter.info("DEBUG: Error during transporter upgrade: " + th, t);
                t.printStackTrace();

                final String reason = Utils.getDescription(t);
                alerter.alarmError(EventConstants.SOURCE.AUTO_UPDATE, new EventError373(th, reason));
            } finally {
                alerter.l7info("autoupdate.update.remote.transporter.end", th.getName());
                context.runningCount.decrementAndGet();
                context.latch.countDown();

                // With a per-item share of 33 the values go 34, 67, 100; Math.min keeps reports at
                // 100 or below.
                final int value = context.progress.addAndGet(context.progressPerItem);
                context.progressListener.report(Math.min(value, 100));
            }
        };

        // Each host gets its own new thread; concurrency is bounded only by the caller's throttle
        // loop.
        new Thread(upgradeTask).start();
    }

    /**
     * Because && binds tighter than ||, a host qualifies when its type is neither GENERIC nor
     * VMAGENT, or when it supports upgrade via the API; a GENERIC host without API support is
     * rejected.
     */
    private boolean canBeUpgraded(final TransporterHost th) {
        return !TransporterHost.TYPE.GENERIC.equals(th.getType()) &&
                !TransporterHost.TYPE.VMAGENT.equals(th.getType()) ||
                TransporterVersionService.supportsUpgradeViaApi(th);
    }

    /**
     * Asks discover to upgrade the host when it is outdated, forcing the upgrade.
     */
    private void upgradeTransporter(final TransporterHost th) throws TransporterServiceException {
        final DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                .setTransporterHost(th)
                .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED)
                .setForceUpgrade(true);

        // Requests a non-async discover, so the reattach checks in runUpgrade follow the discover
        // call on the same thread.
        discoverRequest.setAsync(false).setSkipOnLockFail(true);
        transporterService.discover(discoverRequest);
    }
}
