/*
 * Reacts to tenant lifecycle calls and application events for self backup. On startup enable it
 * passes itself to the alerter's listener registration. After enable it initialises default state,
 * reads the self backup options and reloads the backup schedule from them. Its event handlers
 * apply the retention policy after a system backup finishes, add a mapping for each new onboard
 * backup repository, and clear the encryption password reference when a new licence disallows
 * backup encryption. Every handler except the backup-finished one returns at once in multitenancy
 * mode, and caught failures go to the alerter instead of propagating.
 */
package com.company.product.services.selfbackup.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.backup.core.event.OnboardBackupRepositoryCreatedEvent;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.event.BackupSystemFinishedEvent;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.operation.InitializeDefaultStateOperation;
import com.company.product.services.selfbackup.core.operation.ReloadBackupSystemScheduleOperation;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SelfBackupEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterSelfBackup")
    protected Alerter alerter;
    @Autowired
    private ReloadBackupSystemScheduleOperation reloadBackupSystemScheduleOperation;
    @Autowired
    private InitializeDefaultStateOperation initializeDefaultStateOperation;
    @Autowired
    private SelfBackupService selfBackupService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private GenericResolver gr;

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        if (request.isStartup()) {
            // The instance is passed to addListenersForInstance only for startup requests.
            alerter.addListenersForInstance(this);
        }
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        // Initialisation runs before the options are read, and the schedule is then reloaded from
        // exactly those options.
        initializeDefaultStateOperation.run();
        SelfBackupOptions options = selfBackupService.getSelfBackupOptions();
        reloadBackupSystemScheduleOperation.run(options);
    }

    @EventListener
    private void onBackupSystemFinished(BackupSystemFinishedEvent event) {
        try {
            // The retention request covers the targets reported by the finished backup and is
            // flagged async.
            ApplyRetentionPolicyRequest request = new ApplyRetentionPolicyRequest(event.getTargets());
            request.setAsync(true);
            selfBackupService.applyRetentionPolicy(request);
        } catch (SelfBackupServiceException e) {
            // A retention failure is alerted and not rethrown.
            alerter.error(e);
        }
    }

    @EventListener
    private void onOnboardBackupRepositoryCreated(OnboardBackupRepositoryCreatedEvent event) {
        try {
            if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
                return;
            }

            // Each created repository is handed to the service to be added as a mapping.
            selfBackupService.addMapping(event.getBackupRepository());
        } catch (SelfBackupServiceException e) {
            alerter.error(e);
        }

    }

    @EventListener
    private void onLicenseInstalled(NewLicenseInstalledEvent event) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }
        try {
            // drop the self backup encryption password when the license no longer allows backup encryption
            boolean canUseBackupEncryption = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_BACKUP_ENCRYPTION, false);
            if (!canUseBackupEncryption) {
                SelfBackupOptions sbOptions = selfBackupService.getSelfBackupOptions();
                // Only the password reference on the stored options is cleared before saving; the
                // other options keep their values.
                sbOptions.setEncryptionPasswordId(null);
                gr.save(sbOptions);
            }
        } catch (Throwable t) {
            // Any Throwable, including failures of the licence check or the save, is alerted
            // rather than rethrown.
            alerter.error(t);
        }

    }
}
