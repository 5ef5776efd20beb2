/*
 * Keeps certain settings in line with licensing and tenant lifecycle events. Outside multitenancy
 * mode it registers onLicenseInstalled at startup. When a newly installed license does not allow
 * backup encryption, it clears the backup encryption settings for that tenant while running as
 * system. After each tenant enable, it writes the disable-action config back with its own stored
 * value when that value is not empty.
 */
package com.company.product.services.settings.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SettingsEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // In multitenancy mode it returns before registering, so the license listener is added
        // only in single-tenant mode and only on startup.
        if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        if(request.isStartup()) {
            alerter.addListenersForInstance(this);
        }
    }

    @EventListener
    private void onLicenseInstalled(final NewLicenseInstalledEvent event) {
        String tid = event.getTenantIdentifier();
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant(tid)) {
            return;
        }

        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                boolean canUseBackupEncryption = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_BACKUP_ENCRYPTION, false);

                // When the capability is missing, the five names from
                // getDefaultBackupEncryptionSettings are passed to setValues as one flat
                // name/value array, each paired with null. When encryption is allowed, nothing is
                // written.
                List<String> keyValuePairs = new ArrayList<>();
                if (!canUseBackupEncryption) {
                    keyValuePairs.addAll(getDefaultBackupEncryptionSettings());
                    settingsService.setValues(keyValuePairs.toArray(new String[0]));
                }

                return null;
            }
        }.runAsSystemNoException(tid);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        try {
            // An unset or empty value skips the write. A SettingServiceException is rethrown
            // unchecked, wrapped in RuntimeException.
            String actionConfig = settingsService.getStringValue("services.disable.action.config", "");
            if (!StringUtils.isEmpty(actionConfig)) {
                settingsService.setValue("services.disable.action.config", actionConfig);
            }
        } catch (SettingServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The list alternates name and value: index 0 is a name and index 1 its value. Its ten entries
     * form five pairs, and every value is null.
     */
    private List<String> getDefaultBackupEncryptionSettings() {
        List<String> keyValuePairs = new ArrayList<>();
        keyValuePairs.add("user.manage.using.backup.encryption");
        keyValuePairs.add(null);
        keyValuePairs.add("user.manage.aws.account.id");
        keyValuePairs.add(null);
        keyValuePairs.add("user.manage.region.id");
        keyValuePairs.add(null);
        keyValuePairs.add("user.manage.kms.key");
        keyValuePairs.add(null);
        keyValuePairs.add("user.manage.backup.encryption.ignore.warning");
        keyValuePairs.add(null);

        return keyValuePairs;
    }
}
