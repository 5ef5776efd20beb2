/*
 * Holds the services the host program injects into an emulated plugin so that subclasses can build
 * their own services from them. Each setter stores one reference as given, with no null check, and
 * returns this so that injection calls can be chained; calling a setter again simply replaces the
 * earlier value. Subclasses read the protected fields directly when asked for a service, so the
 * setters have to run first. The remove method writes only a log line through the log service, so
 * setLogService must have been called before it.
 */
package com.company.product.emulation.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * What the emulated plugins share: they keep the services the program hands them, and the setters
 * return the plugin so that they can be chained. The services a plugin hands out are built from
 * those held at that moment, so they are asked for only after the setters.
 */
public abstract class AbstractPluginEmulator implements Plugin {

    /**
     * These fields are null until their setters run, and subclasses read them directly rather than
     * through getters.
     */
    protected LogService ls;
    protected ProductMetadataService pms;
    protected LocalizationService locs;
    protected JvmArgumentsProvider jvmArgumentsProvider;
    protected SettingsService settingsService;

    @Override
    public Plugin setLogService(LogService ls) {
        this.ls = ls;
        return this;
    }

    @Override
    public Plugin setLocalizationService(LocalizationService locs) {
        this.locs = locs;
        return this;
    }

    @Override
    public Plugin setProductMetadataService(ProductMetadataService pms) {
        this.pms = pms;
        return this;
    }

    @Override
    public Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider) {
        this.jvmArgumentsProvider = jvmArgumentsProvider;
        return this;
    }

    @Override
    public Plugin setSettingsService(SettingsService settingsService) {
        this.settingsService = settingsService;
        return this;
    }

    /**
     * The snapshots, disks and mounts that emulated jobs report are not made on a host, so
     * removing one of them only records the removal.
     */
    public void remove(RemoveVolatileObjectRequest request) {
        // The attempt number counts from one: a request with a failure count of 0 logs attempt 1,
        // and one that has failed twice logs attempt 3.
        ls.getDefaultLogger().info("Emulator: deleting '" + request.getObjectType() + "/" + request.getObjectIdentifier()
                + "' of '" + request.getParentType() + "/" + request.getParentIdentifier() + "', attempt "
                + (request.getFailureCount() + 1));
    }
}
