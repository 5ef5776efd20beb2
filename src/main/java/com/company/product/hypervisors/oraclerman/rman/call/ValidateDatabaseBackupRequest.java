/*
 * Builds the validate command request from an SCN and two incarnation keys, in the same way as the
 * recover request. It yields two string params, the command, its type and the stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.CollectionUtils;

import java.util.Objects;

/**
 * Checks that the backups needed to restore the database up to the given SCN are there and readable, switching to the incarnation to reset to first when it is not the current one.
 */
public class ValidateDatabaseBackupRequest extends ExecuteCommandRequest {

    public ValidateDatabaseBackupRequest(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey, Long resetIncarnationKey,
                 StopListener stopListener) {
        super(database);
        // The reset line appears only for a non-null reset key that differs from the current key.
        // For example, current 2 and reset 4 give "reset database to incarnation 4;\n", while
        // equal keys give "".
        String resetIncarnation = resetIncarnationKey == null || Objects.equals(resetIncarnationKey, currentIncarnationKey)
                ? "" : "reset database to incarnation " + resetIncarnationKey + ";\n";
        // The params are the reset line, then the SCN as text. A null SCN becomes the text "null".
        setCommand(OracleRmanConstants.COMMAND.VALIDATE_DATABASE_BACKUP)
                .setType(OracleRmanConstants.COMMAND.VALIDATE_DATABASE_BACKUP.getType())
                .setParams(CollectionUtils.arl(resetIncarnation, String.valueOf(recoverScn)))
                .setStopListener(stopListener);
    }
}
