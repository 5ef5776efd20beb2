/*
 * Emulates a Proxmox plugin for tests. Each setter stores the injected service and returns the
 * same instance, so calls can be chained. getJobService builds a Nutanix job emulator from
 * whatever log, metadata and localization services are stored at that moment, so the setters must
 * run first. remove logs the request and then uses the request's failure count to simulate a
 * failure, partial success with error notifications, or success.
 */
package com.company.product.emulation.plugin.proxmox;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.volatiles.SupportsVolatileObjectProcessing;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.plugin.plugins.proxmox.plugin.ProxmoxPlugin;
import com.company.product.emulation.plugin.nutanix.job.NutanixJobEmulatorService;

public class ProxmoxPluginEmulator implements ProxmoxPlugin, SupportsVolatileObjectProcessing {
    private LogService ls;
    private ProductMetadataService pms;
    private LocalizationService locs;
    private JvmArgumentsProvider jvmArgumentsProvider;
    private SettingsService settingsService;

    @Override
    public Plugin setLogService(LogService ls) {
        this.ls = ls;
        return this;
    }

    @Override
    public Plugin setLocalizationService(LocalizationService ls) {
        this.locs = ls;
        return this;
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService pms) {
        this.pms = pms;
        return this;
    }

    public JobService getJobService() {
        // A new job service is built on every call from the current field values; calling this
        // before the setters passes null services along.
        return new NutanixJobEmulatorService(ls, pms, locs);
    }

    @Override
    public void remove(RemoveVolatileObjectRequest request) throws GenericException {

        // Needs setLogService to have run first, since a null ls throws NullPointerException here
        // before any failure simulation.
        ls.getDefaultLogger().info("Emulator: deleting '" + request.getObjectType() + "/" + request.getObjectIdentifier());

        // Failure count 0 always throws, so the first attempt fails. Count 1 completes but posts
        // two error notifications. Any higher count only logs and returns normally.
        if (request.getFailureCount() == 0) {
            throw new GenericException("test fail in emulator");
        }
        if (request.getFailureCount() == 1) {
            final PluginEventListener listener = request.getPluginEventListener();
            // Each notification is created by the request's own listener with a single string hint
            // and posted at once, error34 before error20.
            listener.post( listener.create( NotificationService.ID.error34 , new Hint[]{ StringHint.of("snapshot name") } ) );
            listener.post( listener.create( NotificationService.ID.error20 , new Hint[]{ StringHint.of("snapshot name") } ) );
        }
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider=jvmArgumentsProvider;
        return this;
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService=settingsService;
        return this;
    }
}
