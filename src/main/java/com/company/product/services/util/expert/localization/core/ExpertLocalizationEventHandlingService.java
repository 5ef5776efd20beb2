/*
 * Runs localization maintenance when a tenant is enabled, but only for the master tenant during
 * startup; other requests do nothing. It runs three service steps in a fixed order: import bundles
 * from userdata, restore corrupted modules from backup, then upgrade all modules. Each step's
 * exception is reported through the alerter, so a failing step does not stop the later ones or
 * fail enabling. Afterwards, if the current module's locale differs from the "system.lang"
 * setting, the builtin module with that locale becomes the default.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.logging.Alerter;

import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Handles tenant lifecycle events for localization modules.
 */
@Service
public class ExpertLocalizationEventHandlingService implements TenantLifecycleAware {

    /**
     * The bean qualified "AlerterMain" receives the errors that the wrapped maintenance steps
     * swallow.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private ExpertLocalizationService expertLocalizationService;

    /**
     * Tenant is ready to enable.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // check for master tenant and startup process only
        if (request.isMasterTenant() && request.isStartup()) {
            // Each call goes through a private wrapper that catches the exception, so all three
            // steps run even when an earlier one fails.
            importLocalizationBundlesFromUserdata();
            restoreCorruptedLocalizationModulesFromBackup();
            upgradeAllLocalizationModules();

            // If the current locale differs from the system language, make the matching builtin module default
            UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();
            LocalizationModule currentModule = expertLocalizationService.getCurrentLocalizationInfo();

            // When the locales already match, the default is left alone. For example, if the
            // current module is en_US and system.lang is de_DE, the scan below looks for a builtin
            // de_DE module.
            if (!currentModule.getLocale().equals(userdataSettingsService.getValue("system.lang"))) {
                List<LocalizationModule> localizationModuleList = expertLocalizationService.listLocalizationModules();

                // Get the builtin module for the system language and make that default
                for (LocalizationModule lm : localizationModuleList) {
                    // Only builtin modules qualify and the first match wins. If none matches, the
                    // default stays unchanged.
                    if (lm.isBuiltin() && lm.getLocale().equals(userdataSettingsService.getValue("system.lang"))) {
                        expertLocalizationService.makeLocalizationModuleDefault(lm.getIdentifier());
                        break;
                    }
                }
            }
        }
        // non master tenant and non startup requests - do nothing here
    }

    /**
     * Only Exception is caught, so Errors still propagate out of tenantEnable.
     */
    private void importLocalizationBundlesFromUserdata() {
        try {
            expertLocalizationService.importLocalizationBundlesFromUserdata();
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }

    private void restoreCorruptedLocalizationModulesFromBackup() {
        try {
            expertLocalizationService.restoreCorruptedLocalizationModulesFromBackup();
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }

    private void upgradeAllLocalizationModules() {
        try {
            expertLocalizationService.upgradeAllLocalizationModules();
        } catch (Exception ex) {
            alerter.error(ex);
        }
    }

}
