/*
 * Reacts to tenant lifecycle calls and to application events by keeping the master tenant's MSP
 * listener and remote-tenant ping thread in line with the license, the limited mode, the port
 * setting and the branding. Listening changes go through `updateMspListeningState`. That method
 * compares the license permission with the current listening state and starts or stops through
 * `MspConnectionService`. It also raises or dismisses the license alarm. Port changes and branding
 * updates are also delegated to `MspConnectionService`. The ping thread is held in one field and
 * replaced or cleared on enable, disable and product update.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.autoupdate.core.event.UpdateProductStartedEvent;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.branding.core.model.BrandingInfo;
import com.company.product.services.branding.event.BrandingChangedEvent;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.msp.msp.event.MspLicenseNotSupportedAlarm;
import com.company.product.services.msp.msp.event.MspStartListeningConnectionEvent;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MspEventHandlingService implements TenantLifecycleAware {
    @Autowired @Qualifier("AlerterMSPConnection") private Alerter              alerter;
    @Autowired private                                           LicensingService    licensingService;
    @Autowired private                                           MspConnectionService mspConnectionService;
    @Autowired private                                           BrandingResolver    brandingResolver;
    @Autowired @Qualifier("SettingsService") private             SettingsService     settingsService;
    /**
     * The last port seen in a setting change, shared by every instance. It starts at -1, so the
     * first port setting with any other value triggers `onPortChanged`.
     */
    private static volatile int mspListeningPort = -1;
    /**
     * Holds at most one running ping thread. Null means none is running, and the shutdown paths
     * check for null before stopping it.
     */
    private PingRemoteTenantsThread remoteTenantPingThread;

    @Override
    public void tenantEnable(TenantLifecycleRequest lifecycleRequest) throws Exception {
        // Only the master tenant in multitenancy mode does any MSP work.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !lifecycleRequest.isMasterTenant()) {
            return;
        }
        // Listeners and the initial listening state are set up only at startup. A later enable
        // only restarts the ping thread.
        if(lifecycleRequest.isStartup()) {
            alerter.addListenersForInstance(this);
            updateMspListeningState(true, false);
        }
        this.schedulePeriodicPingForRemoteTenants();
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest lifecycleRequest) throws Exception {
        if (lifecycleRequest.isMasterTenant()
            && this.remoteTenantPingThread != null) {
            this.shutdownPingThread();
        }
    }

    private void schedulePeriodicPingForRemoteTenants() {
        // The running thread is stopped before it is replaced. Overwriting the field without
        // stopping it would leave a thread running with no reference to stop it.
        if (this.remoteTenantPingThread != null) {
            this.shutdownPingThread();
        }
        this.remoteTenantPingThread = new PingRemoteTenantsThread(mspConnectionService, alerter);
        this.remoteTenantPingThread.start();
    }

    private void shutdownPingThread() {
        remoteTenantPingThread.shutdown(remoteTenantPingThread, null,
                                        Lang.get("services.msp.task.ping.stop"));
        // The field is cleared so that the null checks in `tenantDisable` and in the
        // product-update handler skip a second shutdown.
        this.remoteTenantPingThread = null;
    }

    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() 
            || !MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            return;
        }
        // Not a startup call, so nothing changes when the new license leaves the listener already
        // in the permitted state.
        updateMspListeningState(false, false);
    }

    @EventListener
    private void onUpdateProductStartedEvent(UpdateProductStartedEvent event) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return; // not applied
        }

        // The ping thread is stopped when a product update starts, and the listener is left as it
        // is.
        if (this.remoteTenantPingThread != null) {
            this.shutdownPingThread();
        }
    }

    @EventListener
    private void onLimitedModeEnter(LimitedModeEnter event) {
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        // Passing true for limited mode forces `canDo` to false. A listener that is running is
        // then shut down and the alarm is raised.
        updateMspListeningState(false, true);
    }

    @EventListener
    private void onMspPortSetupReady(MspStartListeningConnectionEvent event) {
        Integer settingPort = settingsService.getIntegerValue("system.msp.console.listening.port");
        // Restarts only when the running listener does not use the configured port, passing that
        // port as the port change.
        if (!RemoteTenantConnectionInfoService.isRunningWith(settingPort)) {
            mspConnectionService.restart(new MSPConnectionRequest().setPortChanged(settingPort));
        }
    }

    @EventListener
    private void onSettingChanged(final SettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        // Work to be done here only if master
        if (event.is("system.msp.console.listening.port")) {
            // `parseInt` throws `NumberFormatException` on a non-numeric value, which propagates
            // out of this listener uncaught.
            int newMspListeningPort = Integer.parseInt(event.getNewValue());
            // Repeating the same port value is ignored, so a listener restart happens only on a
            // real change.
            if (newMspListeningPort != mspListeningPort) {
                mspListeningPort = newMspListeningPort;
                mspConnectionService.onPortChanged(mspListeningPort);
            }
        }
    }

    @EventListener
    private void onBrandingChanged(final BrandingChangedEvent event) {
        if(!MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        updateBrandingForAllRemoteTenants();
    }

    private void updateBrandingForAllRemoteTenants() {
        // Without the remote-tenant license, branding is not pushed to remote tenants at all.
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false);
        if(!canDo) {
            return;
        }

        try {
            BrandingInfo webSettings = brandingResolver.getWebSettings();
            MSPInfo mspInfo = new MSPInfo()
                    .setName(brandingResolver.getProductName())
                    .setContactEmail(webSettings.getContactEmail())
                    .setContactPhone(webSettings.getContactPhone())
                    .setWebsite(webSettings.getWebsiteUrl());

            mspConnectionService.updateMSPInfoForAllRemoteTenants(mspInfo);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void updateMspListeningState(boolean startup, boolean isOnLimitedMode){
        // Limited mode overrides a valid license. Listening is permitted only when the license
        // allows it and the system is not in limited mode.
        boolean canDo = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_REMOTE_TENANT, false) && !isOnLimitedMode;
        boolean mspListening = RemoteTenantConnectionInfoService.isMSPListening();
        alerter.l7info("services.msp.update.msp.listening.state",startup, isOnLimitedMode, canDo, mspListening);
        // Outside startup, the method returns when the permission and the actual state already
        // match. For example, `canDo` true with `mspListening` true does nothing. At startup this
        // check is skipped, so start is always attempted when permitted.
        if (!startup && (canDo == mspListening) ){
            return;
        }

        try {
            if(!canDo) {
                // At startup nothing is shut down and no alarm is raised, even when listening is
                // not permitted.
                if(!startup)
                {
                    mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
                    // The alarm is raised after the shutdown call, whatever boolean that call
                    // returned.
                    alerter.alarmWarning(EventConstants.SOURCE.MT, new MspLicenseNotSupportedAlarm(brandingResolver.getProductSalesEmail()));
                }
            }
            else {
                // Any earlier license alarm is dismissed before listening starts again.
                alerter.dismissAlarmsWithName(MspLicenseNotSupportedAlarm.class);
                mspConnectionService.start();
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
