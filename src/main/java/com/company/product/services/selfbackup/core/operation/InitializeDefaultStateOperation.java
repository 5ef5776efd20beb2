/*
 * Creates the self-backup options row with default values when no row exists yet, inside a write
 * block, and clears the stored update-message setting only when the row was just created. Errors
 * are reported through the alerter and do not propagate, so callers of run never see them.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InitializeDefaultStateOperation extends AbstractOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    protected BackupService backupService;

    public void run() {
        createOptionsIfNotExist();
    }

    private void createOptionsIfNotExist() {
        try {
            // A one-element array lets the lambda record that it created the row, because a plain
            // local boolean cannot be assigned inside a lambda.
            boolean[] isProductInstall = {false};
            gr.write(() ->{
                List<SelfBackupOptions> options = gr.getAll(SelfBackupOptions.class);
                if (options.isEmpty()) {
                    // create configuration
                    SelfBackupOptions sbOptions = new SelfBackupOptions()
                            .setAllRepositories(false)
                            .setSchedule(ScheduleUtils.toDailyScheduleString(selfBackupService.getDefaultSchedule()))
                            .setRetention(CommonConstants.DEFAULT_SELF_BACKUP_RETENTION)
                            .setIncludeFileIndexingData(false)
                            .setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(sbOptions);
                    isProductInstall[0] = true;
                }
            });
            // Checked after the write block returns, so the setting is changed outside that block
            // and only on the run that created the defaults.
            if (isProductInstall[0]) {
                settingsService.setValue("system.self.backup.update.message", null);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
