/*
 * Runs as a Liquibase custom change that splits each Activity row's packed initiatorId string into
 * two columns. It reads values of the form prefix, hyphen, number, which is the form
 * ActivityConvertUserToInitiator writes for users. For each row, applyChanges turns the part
 * before the first hyphen into an AbstractRequest.INITIATOR, maps that to an Activity.INITIATOR,
 * and writes its ordinal into initiator. For USER rows it also writes the number into userId.
 * execute commits once after all rows are done, and any exception is wrapped in
 * CustomChangeException before the commit.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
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

public class ActivityRefactorInitiatorIdColumn extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            JdbcConnection dbConnection = (JdbcConnection) database.getConnection();
            Connection conn = dbConnection.getUnderlyingConnection();
            applyChanges(conn);
            conn.commit();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void applyChanges(final Connection conn) throws SQLException {
        log("refactor initiator-id column in activity table.");

        CallableStatement call = conn.prepareCall("select id, initiatorId from Activity");
        boolean hasResult = call.execute();
        int count = 0;
        if (hasResult && (call.getResultSet() != null)) {
            ResultSet rs = call.getResultSet();
            while (rs.next()) {
                long id = rs.getLong(1);
                // A NULL initiatorId makes the split below throw, which aborts the whole change
                // before the commit.
                String initiatorId = rs.getString(2);

                // For example, "USER-42" splits into ["USER", "42"], and "USER-4-2" into ["USER",
                // "4", "2"], of which only the first two parts are used.
                String[] initiatorIds = initiatorId.split("-");
                AbstractRequest.INITIATOR requestInitiator =
                        DtoHelperService.convertTo(AbstractRequest.INITIATOR.class, initiatorIds[0]);
                Activity.INITIATOR initiator = null;
                // SYSTEM maps to AUTOMATIC, while USER and SCHEDULE keep their names. Any other
                // value throws, and execute turns that into a failed change.
                switch (requestInitiator) {
                    case USER:
                        initiator = Activity.INITIATOR.USER;
                        break;
                    case SCHEDULE:
                        initiator = Activity.INITIATOR.SCHEDULE;
                        break;
                    case SYSTEM:
                        initiator = Activity.INITIATOR.AUTOMATIC;
                        break;
                    default:
                        throw new FeatureNotSupportedException("Activity initiator not support: " + requestInitiator
                                .toString());
                }

                Long userId = null;
                if (initiator == Activity.INITIATOR.USER) {
                    // For USER rows the second part must exist and parse as a long: "USER-42"
                    // gives userId 42, while a value with no hyphen or no number throws and aborts
                    // the change. For non-USER rows, userId stays null and is still passed to the
                    // update.
                    userId = initiatorIds[1] != null ? Long.valueOf(initiatorIds[1]) : null;
                }

                log("processing Activity with ID: " + id);

                // The initiator column stores the ordinal of Activity.INITIATOR, so stored values
                // depend on the order of that enum's constants.
                try (PreparedStatement stmt = conn.prepareStatement(MessageFormat
                        .format("update Activity set initiator={0}, userId = {1} where id={2}",
                                wrapValue(initiator.ordinal()),
                                wrapValue(userId),
                                wrapValue(id)))) {
                    stmt.executeUpdate();
                }
                log(MessageFormat.format("refactored initiatorId {0} to initiator ''{1}'' & userId {2}",
                        initiatorId, initiator.toString(), userId));
                ++count;
            }
        }
        if (count == 0) {
            log("nothing to convert.");
        }
        call.close();
    }
}
