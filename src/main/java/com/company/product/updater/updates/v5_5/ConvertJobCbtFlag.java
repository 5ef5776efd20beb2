/*
 * Migrates the boolean Cbt and CbtCurrent columns of each vmware_JobToReplicaOptions row onto the
 * JobOptions row of the job that owns it. They become DifferentialTrackingMode and
 * DifferentialTrackingModeCurrent enum ordinals. execute takes the raw JDBC connection from the
 * Liquibase wrapper, runs the whole migration on it and commits once, after every row is updated.
 * For each replica options row, getJobIdAndJobOptionsId walks vmware_JobProperties and then Jobs
 * to find which JobOptions row to update. Any exception is rethrown as a CustomChangeException, so
 * the commit is then skipped.
 */
package com.company.product.updater.updates.v5_5;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class ConvertJobCbtFlag extends AbstractCustomTaskChange
{

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            moveAndConvertCbtFlags(conn);

            conn.commit();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void moveAndConvertCbtFlags(Connection conn) throws SQLException, CustomChangeException {
        // The columns are read by position below: 1 is the replica options id, 2 the configured
        // flag and 3 the current flag.
        CallableStatement call = conn.prepareCall("select Id, Cbt, CbtCurrent from vmware_JobToReplicaOptions");
        boolean hasResult = call.execute();

        int count = 0;
        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();

            while (rs.next()) {
                long replicaOptionsId = rs.getLong(1);
                boolean cbtFlag = rs.getBoolean(2);
                boolean cbtCurrentFlag = rs.getBoolean(3);

                log("processing ReplicaOptions with ID: " + replicaOptionsId);

                Pair<Long, Long> jobIdAndJobOptionsId = getJobIdAndJobOptionsId(conn, replicaOptionsId);
                Long jobOptionsId = jobIdAndJobOptionsId.getTwo();

                // Each column is mapped separately, with true giving the HYPERVISOR ordinal and
                // false giving PROPRIETARY. For example, Cbt=true and CbtCurrent=false writes
                // HYPERVISOR's ordinal and then PROPRIETARY's ordinal. The stored value is the
                // enum position, so reordering DIFFERENTIAL_TRACKING_MODE would change what these
                // rows mean.
                CallableStatement call1 = conn.prepareCall(MessageFormat.format(
                        "update JobOptions set DifferentialTrackingMode={0}, DifferentialTrackingModeCurrent={1} where id={2}",
                        cbtFlag ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.ordinal()
                                : JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY.ordinal(),
                        cbtCurrentFlag ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.ordinal()
                                : JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY.ordinal(),
                        wrapValue(jobOptionsId)));

                call1.execute();
                call1.close();

                log(MessageFormat.format("Diff Tracking mode is {0} for JobOptions ID {1}",
                        cbtFlag ? JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR
                                : JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY,
                        jobOptionsId));
                count++;
            }
        }

        // count only grows inside the loop, so it stays 0 both for an empty table and when execute
        // reports no result set.
        if (count == 0) {
            log("no Diff Tracking flags, nothing to update.");
        }

        call.close();
    }

    /**
     * Resolves a replica options id through vmware_JobProperties.JOB_ID to Jobs.JobOptionsId and
     * returns (jobId, jobOptionsId). Only the first matching row of each query is read. A missing
     * row at either step is passed to exception(...).
     */
    protected Pair<Long, Long> getJobIdAndJobOptionsId(Connection conn, long rplOptionsId) throws SQLException, CustomChangeException {
        CallableStatement call2 = conn.prepareCall(MessageFormat.format(
                "select Id, JOB_ID from vmware_JobProperties where ReplicaOptionsId={0}",
                wrapValue(rplOptionsId)));
        call2.execute();
        ResultSet rs2 = call2.getResultSet();

        if (!rs2.next()) {
            exception("cannot find parent JobProperties");
        }

        // Column 2 is JOB_ID; the Id selected in column 1 is not read.
        long jobId = rs2.getLong(2);
        call2.close();

        CallableStatement call3 = conn.prepareCall(MessageFormat.format(
                "select JobOptionsId from Jobs where id={0}",
                wrapValue(jobId)));

        call3.execute();
        ResultSet rs3 = call3.getResultSet();

        if (!rs3.next()) {
            exception("cannot find parent JobOptions");
        }

        long jobOptionsId = rs3.getLong(1);
        call3.close();

        return new ImmutablePair<>(jobId, jobOptionsId);
    }
}
