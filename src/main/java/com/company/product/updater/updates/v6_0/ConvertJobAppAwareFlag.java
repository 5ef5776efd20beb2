/*
 * Converts the boolean ApplicationAware column of every JobOptions row into an
 * ApplicationAwareMode enum ordinal on the same row. execute unwraps the Liquibase connection to
 * plain JDBC and updates row by row while the select's result set is still open. It commits once
 * at the end, and any exception becomes a CustomChangeException before the commit is reached.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.services.job.management.core.model.JobOptions;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class ConvertJobAppAwareFlag extends AbstractCustom6_0TaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            convertAppAwareFlag(conn);

            conn.commit();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void convertAppAwareFlag(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall("select Id, ApplicationAware from JobOptions");
        boolean hasResult = call.execute();

        int count = 0;
        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();

            while (rs.next()) {
                long jobOptionsId = rs.getLong(1);
                boolean appAwareFlag = rs.getBoolean(2);

                log("processing JobOptions with ID: " + jobOptionsId);

                // true maps to the VSS_IGNORE_ERRORS ordinal and false to NONE. Because the enum
                // position is what gets stored, the order of the APP_AWARE_MODE constants fixes
                // the meaning of these values.
                CallableStatement call1 = conn.prepareCall(
                        MessageFormat.format("update JobOptions set ApplicationAwareMode={0} where id={1}",
                                appAwareFlag
                                        ? JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS.ordinal()
                                        : JobOptions.APP_AWARE_MODE.NONE.ordinal(),
                                wrapValue(jobOptionsId)));

                call1.execute();
                call1.close();

                log(MessageFormat.format("app aware mode is {0} for JobOptions ID {1}",
                        appAwareFlag ? JobOptions.APP_AWARE_MODE.VSS_IGNORE_ERRORS
                                : JobOptions.APP_AWARE_MODE.NONE,
                        jobOptionsId));
                count++;
            }
        }

        // Stays 0 only when the table is empty or the select yields no result set, and only then
        // is the nothing-to-update message logged.
        if (count == 0) {
            log("no AppAware flags, nothing to update.");
        }

        call.close();
    }
}
