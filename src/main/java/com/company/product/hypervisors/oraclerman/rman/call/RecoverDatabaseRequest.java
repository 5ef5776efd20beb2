/*
 * Builds the recover command request from an SCN and two incarnation keys. It turns them into two
 * string params, sent with the command, its type and the stop listener.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.CollectionUtils;

import java.util.Objects;

/**
 * Restores the database from its backups and recovers it up to the given SCN, switching to the incarnation to reset to first when it is not the current one.
 */
public class RecoverDatabaseRequest extends ExecuteCommandRequest {

    public RecoverDatabaseRequest(OracleRmanDatabase database, Long recoverScn, Long currentIncarnationKey, Long resetIncarnationKey,
                 StopListener stopListener) {
        super(database);
        // The reset line is added only when a reset key is given and differs from the current key.
        // For example, current 3 and reset 5 give "reset database to incarnation 5;\n", while
        // reset null or 3 gives an empty string.
        String resetIncarnation = resetIncarnationKey == null || Objects.equals(resetIncarnationKey, currentIncarnationKey)
                ? "" : "reset database to incarnation " + resetIncarnationKey + ";\n";
        // The params are the reset line, then the SCN as text. A null recoverScn becomes the text
        // "null" through String.valueOf.
        setCommand(OracleRmanConstants.COMMAND.RECOVER_DATABASE)
                .setType(OracleRmanConstants.COMMAND.RECOVER_DATABASE.getType())
                .setParams(CollectionUtils.arl(resetIncarnation, String.valueOf(recoverScn)))
                .setStopListener(stopListener);
    }
}
