/*
 * Creates plugins from one shared factory and wires the program's services into each plugin before
 * handing it out. The factory class is chosen and built on first use and kept for the life of the
 * service. Any failure, whether in reflection, in the factory or in the wiring, reaches the caller
 * as a PluginServiceException.
 */
package com.company.product.services.plugin.core;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.constants.CommonConstants;
import com.company.product.services.rts.office365.core.jvm.JvmArgumentsProviderService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Where the program gets its plugins. In production mode (the "flag.production" setting) the
 * plugins come from CommonConstants.defaultPluginFactory; otherwise from
 * CommonConstants.defaultDebugPluginFactory, the program's emulated plugins. Each plugin is created
 * new and handed the program's services: the caller's log, the product's metadata, localization,
 * settings and the arguments of the JVMs that it starts.
 */
@Service
public class PluginService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private JvmArgumentsProviderService jvmArgumentsProviderService;

    /**
     * Volatile so that the double-checked locking in getPluginFactory shows other threads only a
     * fully built factory.
     */
    private volatile PluginFactory pluginFactory;

    /**
     * Reads the product version on every call, so each getter returns null while no version is
     * available.
     */
    private final ProductMetadataService productMetadataService = () -> new ProductMetadataService.ProductMetadata() {
        @Override
        public String getProductName() {
            ProductVersion version = VersionService.getProductVersion();
            return version == null ? null : version.getProductName();
        }

        @Override
        public String getVersion() {
            ProductVersion version = VersionService.getProductVersion();
            return version == null ? null : version.getVersion();
        }
    };

    /**
     * Empty anonymous implementations, so plugins get only the interface's default methods from
     * this service and from the settings service below.
     */
    private final LocalizationService localizationService = new LocalizationService() {
    };

    private final com.company.product.api.plugin.factory.services.SettingsService settingsService =
            new com.company.product.api.plugin.factory.services.SettingsService() {
            };

    public <T extends Plugin> T createPluginInstance(PluginConstants.PLUGIN_TYPE type, LogService logService) throws PluginServiceException {
        return createPluginInstance(type, logService, false);
    }

    /**
     * With logCreation set, the creation of the plugin is written to the log.
     */
    @SuppressWarnings("unchecked")
    public <T extends Plugin> T createPluginInstance(PluginConstants.PLUGIN_TYPE type, LogService logService, boolean logCreation)
            throws PluginServiceException {
        try {
            Plugin plugin = getPluginFactory().createPlugin(type);
            // Every plugin gets the same localization, metadata and settings instances, while the
            // JVM arguments provider is fetched again on each call.
            plugin.setLogService(logService)
                    .setLocalizationService(localizationService)
                    .setProductMetadataService(productMetadataService)
                    .setJvmArgumentsProvider(jvmArgumentsProviderService.getJvmArgumentsProvider())
                    .setSettingsService(settingsService);
            if (logCreation) {
                alerter.info("Plugin {} created by {}", type, plugin.getClass().getName());
            }
            // The cast to T is unchecked and erased here. A caller asking for a type that does not
            // match gets a ClassCastException at its own assignment, and that exception is not
            // wrapped.
            return (T) plugin;
        } catch (Throwable t) {
            throw new PluginServiceException(t);
        }
    }

    /**
     * Double-checked locking. When two threads make their first call together, both may see null,
     * but only the one that gets the lock first builds the factory. The other reads the stored
     * factory inside the lock.
     */
    private PluginFactory getPluginFactory() throws ReflectiveOperationException {
        PluginFactory factory = pluginFactory;
        if (factory == null) {
            synchronized (this) {
                factory = pluginFactory;
                if (factory == null) {
                    // The production flag is read only once, and a later change does not replace
                    // the factory.
                    Class<?> factoryClass = VersionService.isProductionMode()
                            ? CommonConstants.defaultPluginFactory : CommonConstants.defaultDebugPluginFactory;
                    // Needs a no-argument constructor that can be called. Reflection failures
                    // propagate as ReflectiveOperationException and become PluginServiceException
                    // in the caller.
                    factory = (PluginFactory) factoryClass.getDeclaredConstructor().newInstance();
                    alerter.info("Plugins are created by {}", factoryClass.getName());
                    // Assigned only after the factory is built and logged, so the message appears
                    // once and no thread sees a half-made factory.
                    pluginFactory = factory;
                }
            }
        }
        return factory;
    }
}
