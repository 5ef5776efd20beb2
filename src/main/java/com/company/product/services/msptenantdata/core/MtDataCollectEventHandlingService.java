/*
 * Starts, stops and cleans up tenant data collection in response to tenant lifecycle callbacks,
 * license installs, setting changes and tenant failure or disconnect events, delegating the work
 * to MtDataCollectOperation and MtDataCollectService. When the master tenant is enabled, or a
 * license is installed on it, the license check in canCollectTenantData runs first. If it passes,
 * empty event and agenda rows are prepared and the collection operation is run. Any other enabled
 * tenant is only placed on the priority queue. Each tenant failure or disconnect handler clears
 * that tenant's collect lock before removing its collected data, and rethrows any error wrapped in
 * MultitenancyServiceException.
 */
package com.company.product.services.msptenantdata.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.event.RemoteTenantDisconnectedEvent;
import com.company.product.services.msp.msp.event.RemoteTenantReconnectionFail;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectOperation;
import com.company.product.services.msptenantdata.core.operation.MtDataCollectService;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.event.TenantDisabledEvent;
import com.company.product.services.multitenancy.core.event.TenantEnableDisableFailedAlarm;
import com.company.product.services.multitenancy.core.event.TenantInaccessibleAlarm;
import com.company.product.services.multitenancy.core.exceptions.MultitenancyServiceException;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.RenderingUtils;

import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MtDataCollectEventHandlingService implements TenantLifecycleAware {

    /**
     * Alerter bound to the data-collect qualifier. It receives every error and info message logged
     * here.
     */
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    private MtDataCollectOperation mtDataCollectOperation;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private MtDataCollectService mtDataCollectService;

    @PostConstruct
    private void init() {
        // Runs once after injection and hands this instance to the alerter's
        // addListenersForInstance, before any callback or event reaches the service.
        this.alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        try {
            // Both gates must hold. When the license check fails, canCollectTenantData logs the
            // three license inputs and nothing is cleaned, prepared, queued or run.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && canCollectTenantData()) {
                if (request.isMasterTenant()) {
                    // Order matters here: old and inaccessible tenant data is removed first, then
                    // empty rows are prepared, and only then does the operation start. Cleanup
                    // swallows its own errors, so preparation and run still follow.
                    cleanupUnavailableTenantData();
                    prepareDataRow();

                    mtDataCollectOperation.run();
                } else {
                    String tid = request.getTid();
                    if (!MultitenancyInfoService.isRemoteTenant(tid)) {
                        // Only local tenants get the debug-mode setup on enable. Remote tenants
                        // skip it but are still queued below.
                        mtDataCollectOperation.setDebugModeLocalTenantAfterEnable(tid);
                    }
                    mtDataCollectOperation.preparePriorityQueue(tid);
                }
            }

        } catch (Throwable t) {
            alerter.error(t);
        }

    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            String reason = Lang.get("services.mt.data.collect.stop.reason.disabled");
            if (request.isMasterTenant()) {
                mtDataCollectOperation.stop(reason);
            } else {
                mtDataCollectOperation.stop(request.getTid(), reason);
            }

        }
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) throws Exception {

        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {

            if (canCollectTenantData()) {
                prepareDataRow();
                mtDataCollectOperation.run();
            } else {
                mtDataCollectOperation.stop(Lang.get("services.mt.data.collect.stop.reason.licence.unsupported"));
            }

        }

    }

    /**
     * Removes the oldest event lists, then the oldest agenda lists, then the collected data of
     * every inaccessible tenant. It then logs the elapsed time and both removed row counts. Any
     * failure goes to the alerter and is swallowed.
     */
    private void cleanupUnavailableTenantData() {
        try {
            DateTime startTime = DateTime.now();

            int rowEventsDel = tenantEventService.runRemoveOldestTenantEventList();
            int rowAgendasDel = tenantAgendaService.runRemoveOldestTenantAgendaList();
            // remove the collected data of tenants that are no longer accessible
            Set<TenantDataCollectInfo> infos = mtDataCollectService.getInaccessibleTenant();
            for (TenantDataCollectInfo info : infos) {
                mtDataCollectService.removeTenantCollectedData(info.getId(), info.getName());
            }
            alerter.l7info("services.mt.data.collect.cleanup.tenant.data.finished", RenderingUtils.prettySeconds(startTime, DateTime.now()), rowEventsDel, rowAgendasDel);

        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Events are prepared before agendas. Exceptions propagate, so in tenantAfterEnable they skip
     * the run and reach the outer catch.
     */
    private void prepareDataRow() throws Exception {
        tenantEventService.prepareEmptyData();
        tenantAgendaService.prepareEmptyData();
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        boolean isMasterOrRemoteTenant = MultitenancyInfoService.isMasterTenant() || MultitenancyInfoService.isRemoteTenant();
        if (event.is("system.mt.data.collect.debug.mode.enabled")) {

            boolean debugEnabled = mtDataCollectService.isEnabledDebugMode();
            if (!isMasterOrRemoteTenant) {
                mtDataCollectService.setTenantDataCollectDebugMode(MultitenancyInfoService.getTenantIdentifier(), debugEnabled);
            }

            alerter.l7info("services.mt.data.collect.enabled.data.collect.debug.mode.changed", debugEnabled);
        }
    }

    @EventListener
    private void onTenantDisabledEvent(TenantDisabledEvent event) throws MultitenancyServiceException {
        try {
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    @EventListener
    private void onTenantEnableDisableFailedAlarm(TenantEnableDisableFailedAlarm event) throws MultitenancyServiceException {
        try {
            // only clean up when the failed operation was an enable
            if (event.isEnabled()) {
                mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
                mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
            }
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    @EventListener
    private void onTenantInaccessibleAlarm(TenantInaccessibleAlarm event) throws MultitenancyServiceException {
        try {

            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    @EventListener
    private void onRemoteTenantDisconnectedEvent(RemoteTenantDisconnectedEvent event) throws MultitenancyServiceException {
        try {
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }
    }

    @EventListener
    private void onRemoteTenantReconnectionFail(RemoteTenantReconnectionFail event) throws MultitenancyServiceException {
        try {
            mtDataCollectService.clearTenantDataCollectLock(event.getTenantId());
            mtDataCollectService.removeTenantCollectedData(event.getTenantId(), event.getTenantName());
        } catch (Throwable t) {
            throw new MultitenancyServiceException(t);
        }

    }

    /**
     * True only when the license allows the new MSP console property (false if unset) and the
     * license is either unexpired or its grace period has not ended. Example: expired with grace
     * not ended gives true, while expired with grace ended gives false. On false, it logs all
     * three inputs, querying the licensing service again.
     */
    private boolean canCollectTenantData() {
        boolean canCollect = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false)
                && (!licensingService.isExpiredLicense() || !licensingService.isGracePeriodModeEnded());

        if (!canCollect) {
            alerter.l7info("services.mt.data.collect.licence.unsupported",
                    licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_NEW_MSP_CONSOLE, false),
                    licensingService.isExpiredLicense(),
                    licensingService.isGracePeriodModeEnded());
        }
        return canCollect;
    }

    @PreDestroy
    public void destroyMe() {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                mtDataCollectOperation.stop(LangPlatform.get("services.schedule.shutdown"));
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
