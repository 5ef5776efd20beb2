/*
 * Starts and stops the active direct-connect server socket in response to tenant lifecycle
 * callbacks, license installs, certificate installs, a debug setting and application shutdown.
 * Enabling the master tenant registers this bean's event listeners with the alerter. The
 * after-enable step records the license state and queues a server start when the master tenant is
 * licensed. The field wasLicensed holds the license state shared by these steps and the license
 * and certificate handlers, which compare the current check against it to detect a change.
 */
package com.company.product.services.directconnect.active.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.LicenseHasChangedAlarm;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.sslcertificate.core.event.InstallNewSslCertEvent;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.LoggerWrapper;
import com.company.product.services.util.logging.core.LoggingServiceImpl;
import com.company.product.services.util.task.TaskExecutorService;
import com.nakivo.proxy.connection.ProxyConnectionSocket;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ActiveDirectConnectEventHandlingService implements TenantLifecycleAware {
    @Autowired
    @Qualifier("AlerterDirectConnect")
    private Alerter alerter;

    @Autowired
    private LicensingService licensingService;
    
    @Autowired
    protected TransporterHostService transporterHostService;

    @Autowired
    private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;
    
    @Autowired
    protected BrandingResolver brandingResolver;
    
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Last seen result of the ALLOW_CALL_TO_MOTHERSHIP licensing check, starting false; written on
     * every tenant enable and on master-tenant license installs, and read by the certificate
     * handler.
     */
    private boolean wasLicensed = false;

    // Tenant lifecycle

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if(request.isMasterTenant()) {
            alerter.addListenersForInstance(this);//registers the event listeners of this instance, e.g. onNewLicenseInstalled()
        }
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest request) {
        boolean isMasterTenant = request.isMasterTenant();

        // The chained assignment stores the check in both the local and the shared field, for
        // every tenant being enabled, so later license events compare against this result.
        boolean isLicensed =
                wasLicensed =
                        licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);

        //AUDIT
        if(isMasterTenant) {
            alerter.l7info("service.active.dc.mt.enabled", isLicensed);
        }

        // A master, licensed enable hands the start to the task executor under a system account
        // instead of running it in this callback; any other enable queues nothing.
        if (canStart(isMasterTenant, isLicensed)) {
            taskExecutorService.queue(
                    Lang.get("service.active.dc.start.task.name"),
                    BasicAccountInfo.createSystem(),
                    (taskFactory) -> activeDirectConnectServerSocketService
                            .startServer(ActiveDirectConnectServerSocketService.START_REASON.TENANT_ENABLED));
        }


        //init proxy library
        try {
            // The proxy library logger is set on every tenant enable; a failure is reported
            // through the alerter and does not abort the enable.
            Logger logger = LoggingServiceImpl.getLoggerByName("DirectConnect");
            LoggerWrapper loggerWrapper = new LoggerWrapper(logger, "DirectConnect", null);
            ProxyConnectionSocket.setLogger(loggerWrapper);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private boolean canStart(boolean isMasterTenant, boolean isLicensed) {
        return isMasterTenant && isLicensed;
    }

    @Override
    public void tenantAfterDisable(final TenantLifecycleRequest request) {
        boolean isMasterTenant = request.isMasterTenant();

        //audit
        alerter.l7info("service.active.dc.tenant.disabled", request.getTid(), request.getReason());

        // The audit line above is written for every tenant; a master disable stops the whole
        // server, any other tenant stops only the entries for its tid.
        if(isMasterTenant) {
            activeDirectConnectServerSocketService.stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.TENANT_DISABLED);
        } else {
            //local tenant has been disabled
            activeDirectConnectServerSocketService.stop(request.getTid(), ActiveDirectConnectServerSocketService.STOP_REASON.TENANT_DISABLED);
        }

    }
    
    // Events
    
    @EventListener
    private void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
       // The license is checked for every event, but audit, start, stop and the wasLicensed update
       // happen only for master-tenant events.
       boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier());
        
        boolean isLicensed =
                licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);

        //AUDIT
        if (isMasterTenant) {
            alerter.l7info("service.active.dc.licence.changed", isLicensed, wasLicensed);

            // Acts only on a change: e.g. wasLicensed false and isLicensed true starts the server,
            // true then false stops it and raises a licensing alarm, and an unchanged value only
            // writes the audit line.
            if (!wasLicensed && isLicensed) {
                activeDirectConnectServerSocketService
                        .startServer(ActiveDirectConnectServerSocketService.START_REASON.LICENSE_CHANGED);
            } else if (wasLicensed && !isLicensed) {
                activeDirectConnectServerSocketService
                        .stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.LICENSE_CHANGED);

                alerter.alarmError(EventConstants.SOURCE.LICENSING, new LicenseHasChangedAlarm(null, brandingResolver));
            }

            wasLicensed = isLicensed;
        }      
    }
    
    @EventListener
    public void onCertificateChanged(InstallNewSslCertEvent event) {
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant(event.getTid());
        boolean isLicensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);

        //Log event always
        alerter.l7info("service.active.dc.cert.changed", isLicensed, wasLicensed);

        // Needs the master tenant, a current license and a stored license; e.g. if a license was
        // granted but wasLicensed is still false, the new certificate is only logged.
        if (canStart(isMasterTenant, isLicensed) && wasLicensed) {
            activeDirectConnectServerSocketService.processOnCertificateChanged();
        }
    }
    
    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (event.is("system.debug.mode.enabled")) {
            // Boolean.parseBoolean gives true only for a case-insensitive "true"; null or any
            // other value turns debug mode off.
            activeDirectConnectServerSocketService.setupDebugMode(Boolean.parseBoolean(event.getNewValue()));
        }
    }
    
    // Spring lifecycle

    @PreDestroy
    public void destroyMe() {
        // Runs on bean destruction, so the server is stopped at application shutdown whatever the
        // tenant state.
        activeDirectConnectServerSocketService.stopServer(ActiveDirectConnectServerSocketService.STOP_REASON.APP_STOPPED);
    }
}
