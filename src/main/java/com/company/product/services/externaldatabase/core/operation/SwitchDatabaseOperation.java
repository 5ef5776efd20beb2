/*
 * Starts a switch to another database in the background and records its progress and outcome in
 * the shared state inherited from the base class. run checks the state and marks it RUNNING under
 * LOCK, then queues a task. That task gives the request the state's progress listener and calls
 * runSwitchDatabase, which reports progress from 5 up to 100. The finally block of
 * runSwitchDatabase always ends the run as SUCCEEDED or FAILED, together with the failure reason.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.ProgressWriter;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

/**
 * The switch of the product to another database, whose state the product shows while it runs.
 * Unlike the migration, the data is not copied: the target already holds a compatible database of
 * the product. Once every activity has stopped and a self backup has succeeded, the tenants are
 * disabled, the target's settings are saved and the sessions are pointed at it; any failure puts
 * the settings back. The tenants enabled before are enabled again either way.
 */
@Component
public class SwitchDatabaseOperation extends AbstractExternalDatabaseOperation {

    /**
     * A switch or migration that is already RUNNING is refused with an exception, synchronously.
     * Otherwise the same state object is reused: its type, failure reason and listener are reset
     * before the task is queued, so a poll right after return already sees RUNNING.
     */
    public void run(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        // As for the migration, the check and the move to RUNNING happen under one lock.
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.running"));
            }
            // A fresh listener over the range 0 to 100 with no writer, so progress from an earlier
            // run never carries over into this one.
            ProgressListener progressListener = ProgressListener.create(0, 100, (ProgressWriter) null);
            state.setType(SwitchDatabaseState.TYPE.SWITCH)
                    .setState(SwitchDatabaseState.STATE.RUNNING)
                    .setFailureReason(null)
                    .setProgressListener(progressListener);
        }

        // The task runs as the master system account, and the state stays RUNNING until the
        // finally block of runSwitchDatabase ends it.
        taskExecutorService.queue(Lang.get("services.externaldatabase.switch.task.name"),
                BasicAccountInfo.createMasterSystem(),
                (factory) -> {
                    // The request gets the very listener stored in the state, so progress reported
                    // through the request is what getSwitchDatabaseState shows.
                    synchronized (LOCK) {
                        SwitchDatabaseState state = stateHolder.get();
                        state.getProgressListener().report(5);
                        request.setProgressListener(state.getProgressListener());
                    }
                    runSwitchDatabase(request);
                }
        );
    }

    private void runSwitchDatabase(SwitchDatabaseRequest request) {
        // Stays null on success; the finally block maps null to SUCCEEDED and any text to FAILED.
        String failureReason = null;
        try {
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.externaldatabase.switch.start", MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(20);

            // Nothing has been changed when either of these first two checks fails, so throwing
            // goes straight to the outer catch with no settings to put back.
            if (!stopAllActivities()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.cannot.stop.all.activities"));
            }
            request.getProgressListener().report(30);
            if (!selfBackupService.checkAndRunSelfBackup()) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.switch.selfbackup.failed.before"));
            }
            request.getProgressListener().report(50);

            // Built before the tenants are disabled, so an unsupported type fails here while every
            // tenant is still enabled.
            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            // The current configuration is read before anything changes, so that the catch below
            // can write it back.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            // Only the tenants enabled now are enabled again afterwards.
            List<String> enabledTenantIds = new ArrayList<>(multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet());

            // This call sits outside the inner try, so if disabling fails the exception goes
            // directly to the outer catch and the restore and re-enable steps are not run.
            multitenancyService.setEnabledState(new SetEnabledStateRequest()
                    .setEnable(false)
                    .setFailOnError(true)
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH));
            try {
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);

                // The integration is chosen by the request's database type. The new settings are
                // saved before the session factory is switched; a failure in either step is
                // handled by the catch, which writes the old settings back.
                DatabaseTypeServiceIntegration integration =
                        integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                request.getProgressListener().report(70);

                integration.switchSessionFactory();
                request.getProgressListener().report(80);

                // The master tenant and the previously enabled tenants are turned back on only
                // after the new session factory is in place.
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                enableTenants(enabledTenantIds);
            } catch (Exception e) {
                // The old settings go back first, then the master tenant and the earlier tenants
                // are enabled again, and the exception is rethrown so the outer catch records it.
                // If the restore itself throws, the re-enable steps are skipped and that newer
                // exception is the one recorded.
                restoreDatabaseSettings(dc);
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                enableTenants(enabledTenantIds);
                throw e;
            }

            // The duration is logged in whole seconds between startTime and now.
            alerter.l7info("services.externaldatabase.switch.done", MultitenancyInfoService.getTenantIdentifier(),
                    Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            request.getProgressListener().report(100);
        } catch (Exception e) {
            alerter.error(e);
            // The description of the exception becomes the failure reason shown alongside FAILED.
            failureReason = Utils.getDescription(e);
        } finally {
            // Runs on every exit path, so the shared state leaves RUNNING once this method ends.
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                state.setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }

    /**
     * Enables only the listed tenants, and because failOnError is false it carries on past tenants
     * that fail. It then starts the local tenants that are enabled but not yet started.
     */
    private void enableTenants(List<String> tenantIds) throws Exception {
        multitenancyService.setEnabledState(new SetEnabledStateRequest()
                .setEnable(true)
                .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                .setTargetTenantUuids(tenantIds)
                .setFailOnError(false));
        multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
    }
}
