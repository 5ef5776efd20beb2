/*
 * Runs as a Liquibase custom change that fills each Activity row's InitiatorId from its userId,
 * writing the USER initiator's string form, a hyphen and the numeric id. execute takes the raw
 * JDBC connection out of Liquibase's wrapper, applyChanges reads every row and sends one update
 * per row, and execute then commits. Any exception, including a failed cast of the connection, is
 * rethrown as CustomChangeException, so Liquibase sees the change as failed.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class ActivityConvertUserToInitiator extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            JdbcConnection dbConnection = (JdbcConnection) database.getConnection();
            Connection conn = dbConnection.getUnderlyingConnection();
            applyChanges(conn);
            // The commit is reached only after every row has been updated, because an exception
            // from applyChanges skips it.
            conn.commit();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void applyChanges(final Connection conn) throws SQLException {
        log("converts userId -> initiatorId in activity table.");

        CallableStatement call = conn.prepareCall("select id, userId from Activity");
        boolean hasResult = call.execute();
        int count = 0;
        // execute() returns true only when the first result is a result set, and the null check
        // guards the read below as well.
        if (hasResult && (call.getResultSet() != null)) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long id = rs.getLong(1);
                // An SQL NULL userId comes back from getLong as 0, so that row gets USER's string
                // followed by "-0".
                long userId = rs.getLong(2);
                log("processing Activity with ID: " + id);

                try (PreparedStatement stmt = conn.prepareStatement(MessageFormat
                        .format("update Activity set InitiatorId={0} where id={1}",
                        wrapValue(AbstractRequest.INITIATOR.USER.toString() + "-" + userId),
                        wrapValue(id)))) {
                    stmt.executeUpdate();
                }
                log(MessageFormat.format("convert userid {0} to intiatorId ''{1}''", userId,
                        AbstractRequest.INITIATOR.USER.toString() + "-" + userId));
                // The count is used only to log "nothing to convert" when the table has no rows.
                ++count;
            }
        }
        if (count == 0) {
            log("nothing to convert.");
        }
        call.close();
    }
}
