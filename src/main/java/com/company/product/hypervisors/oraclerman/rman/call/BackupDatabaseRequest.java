/*
 * Turns the backup options into four string params and sends them with the backup command and its
 * type. The params keep a fixed order.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.CollectionUtils;

/**
 * Backs the database up under the given tag: a level 0 incremental for a full backup, a level 1
 * incremental otherwise, with the archived logs when asked for (deleting them once backed up when
 * they are to be truncated). The backup is listed afterwards, so the output shows its tag and
 * status.
 */
public class BackupDatabaseRequest extends ExecuteCommandRequest {

    public BackupDatabaseRequest(OracleRmanDatabase database, boolean isBackupArchiveLog, boolean isTruncateArchiveLog,
                                 String backupTag, boolean isFullBackup, StopListener stopListener) {
        super(database);
        String level = isFullBackup ? "incremental level 0" : "incremental level 1";
        // An empty suffix means no archive logs, so the truncate flag is ignored then. With both
        // flags true the suffix is " plus archivelog delete input"; with only the backup flag it
        // is " plus archivelog".
        String archiveLog = !isBackupArchiveLog ? ""
                : isTruncateArchiveLog ? " plus archivelog delete input" : " plus archivelog";
        // The tag is passed twice, second and fourth, around the archive log suffix, so keep the
        // order level, tag, suffix, tag if the params are changed.
        setCommand(OracleRmanConstants.COMMAND.BACKUP_DATABASE)
                .setType(OracleRmanConstants.COMMAND.BACKUP_DATABASE.getType())
                .setParams(CollectionUtils.arl(level, backupTag, archiveLog, backupTag))
                .setStopListener(stopListener);
    }
}
