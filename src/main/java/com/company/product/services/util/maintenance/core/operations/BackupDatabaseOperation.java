package com.company.product.services.util.maintenance.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class BackupDatabaseOperation {

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    public void run() throws MaintenanceServiceException {
        try {
            Integer maxBackupCount = settingsService.getIntegerValue("system.database.scheduled.backup.max.count", CommonConstants.DATABASE_DEFAULT_BACKUP_MAX_COUNT);
            // A count of zero or less skips the backup entirely, before anything is logged or
            // requested.
            if (maxBackupCount <= 0) return;

            String backupPath = null;
            // A failed read is only logged. backupPath stays null, and the check below substitutes
            // "userdata".
            try {
                backupPath = settingsService.getValue("system.database.scheduled.backup.path");
            } catch (SettingServiceException e) {
                alerter.error(e);
            }
            if (backupPath == null || backupPath.isEmpty()) {
                backupPath = "userdata";
            }
            alerter.l7info("services.maintenance.database.start");
            // Stamped with the current time and marked no-overwrite; the configured count and
            // directory are passed on unchanged.
            RunPeriodicDatabaseBackupRequest request = new RunPeriodicDatabaseBackupRequest()
                    .setTimestamp(DatetimeUtils.getCurrentDatetime())
                    .setNoOverwrite(true)
                    .setMaxBackupCount(maxBackupCount)
                    .setTargetDir(backupPath)
                    .setMasterTenantUuid("0");

            // Backup errors are logged rather than rethrown, so run returns normally even when the
            // backup itself failed.
            try {
                databaseManagementService.runDatabaseBackupOnSchedule(request);
            } catch (DatabaseManagementServiceException e) {
                alerter.error(e);
            }
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

}
