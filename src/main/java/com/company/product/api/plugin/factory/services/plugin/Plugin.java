/*
 * Lets a factory-created plugin receive the program's log, localization, product metadata, JVM
 * arguments and settings services. There is one setter per service, and the interface imposes no
 * order among them.
 */
package com.company.product.api.plugin.factory.services.plugin;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.SettingsService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;

/**
 * A plugin as a PluginFactory creates it. The program hands it its services through the setters,
 * which return the plugin so that they can be chained.
 */
public interface Plugin {

    /**
     * Because the return type is Plugin, a caller can write
     * plugin.setLogService(a).setSettingsService(b) in one expression.
     */
    Plugin setLogService(LogService logService);

    Plugin setLocalizationService(LocalizationService localizationService);

    Plugin setProductMetadataService(ProductMetadataService productMetadataService);

    Plugin setJvmArgumentsProvider(JvmArgumentsProvider jvmArgumentsProvider);

    Plugin setSettingsService(SettingsService settingsService);
}
