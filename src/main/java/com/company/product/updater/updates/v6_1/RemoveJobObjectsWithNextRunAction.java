/*
 * Applies pending NextRunAction requests on JobObjects directly in the database. Each JobObjects
 * row with a non-null NextRunAction is decoded through NEXT_RUN_ACTION. Delete actions remove the
 * job object, the rows keyed to it and the job's execution steps for its source, while forget
 * actions clear its TargetVid and CustomState. The ids of jobs touched either way go to
 * dismissEdit2Alarms, which marks those jobs' edit2 events dismissed. Everything runs on the raw
 * JDBC connection and is committed once at the end; any exception becomes a CustomChangeException
 * before the commit.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class RemoveJobObjectsWithNextRunAction extends AbstractCustom6_0TaskChange {

    /**
     * Decodes the stored NextRunAction number by position: 0 is DELETE_KEEP_TARGET, 1
     * DELETE_REMOVE_TARGET, 2 FORGET_KEEP_TARGET and 3 FORGET_REMOVE_TARGET. Reordering or
     * inserting constants would change how existing values are read.
     */
    protected enum NEXT_RUN_ACTION {
        DELETE_KEEP_TARGET,
        DELETE_REMOVE_TARGET,
        FORGET_KEEP_TARGET,
        FORGET_REMOVE_TARGET
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            List<Long> affectedJobIds = processJobObjectsWithNextRunAction(conn);

            // Runs after processing because it needs the complete list of affected jobs.
            dismissEdit2Alarms(conn, affectedJobIds);

            conn.commit();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void dismissEdit2Alarms(Connection conn, List<Long> affectedJobIds) throws SQLException {
        // An empty list would produce "in ()", which is not a valid SQL list, so no statement is
        // run.
        if (affectedJobIds.isEmpty()) {
            return;
        }

        // The ids are joined into a String first, so MessageFormat inserts that text as is; for
        // example, [7, 7, 12] becomes "7,7,12". A job listed twice, because several of its objects
        // were processed, is harmless inside IN.
        String jobIds = StringUtils.join(affectedJobIds, ",");

        CallableStatement call = conn.prepareCall(
                MessageFormat.format("update Events set dismissed=true where name='edit2' and jobId in ({0})",
                        jobIds));
        call.execute();
        call.close();
    }

    private List<Long> processJobObjectsWithNextRunAction(Connection conn) throws SQLException, CustomChangeException {
        CallableStatement call = conn.prepareCall(
                "select Id, NextRunAction, SourceVid, JobId, JobObjectRuntimeInfoId from JobObjects where NextRunAction is not null");
        boolean hasResult = call.execute();

        int count = 0;
        List<Long> affectedJobIds = new ArrayList<>();

        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();

            NEXT_RUN_ACTION[] nextRunActionValues = NEXT_RUN_ACTION.values();

            while (rs.next()) {
                long jobObjectId = rs.getLong(1);
                short nextRunActionRaw = rs.getShort(2);
                String sourceVid = rs.getString(3);
                long jobId = rs.getLong(4);
                long jobObjectRuntimeInfoId = rs.getLong(5);

                // Values outside 0..3, such as 4 or -1, are logged and skipped. They are neither
                // counted nor added to the job list.
                if (nextRunActionRaw < 0 || nextRunActionRaw >= nextRunActionValues.length) {
                    log("Unknown nextRunAction, ignoring JO: " + nextRunActionRaw);
                    continue;
                }

                // The range check above keeps this index within the array; for example, a stored 2
                // selects FORGET_KEEP_TARGET and takes the reset branch.
                NEXT_RUN_ACTION nextRunAction = nextRunActionValues[nextRunActionRaw];

                switch (nextRunAction) {
                    // Both delete variants run the same statements; the keep or remove target
                    // distinction is not acted on in this branch.
                    case DELETE_KEEP_TARGET:
                    case DELETE_REMOVE_TARGET: {
                        // delete JobObject
                        CallableStatement call1 = conn.prepareCall(
                                MessageFormat.format("delete from JobObjectComponentMappings where JobObjectId={0}",
                                        wrapValue(jobObjectId)));
                        call1.execute();
                        call1.close();

                        // getLong returns 0 for SQL NULL, so 0 here means there is no runtime info
                        // row to delete.
                        if (jobObjectRuntimeInfoId != 0) {
                            call1 = conn.prepareCall(
                                    MessageFormat.format("delete from JobObjectRuntimeInfo where id={0}",
                                            wrapValue(jobObjectRuntimeInfoId)));
                            call1.execute();
                            call1.close();
                        }

                        call1 = conn.prepareCall(
                                MessageFormat.format("delete from JobObjectOtherTargets where JobObjectId={0}",
                                        wrapValue(jobObjectId)));
                        call1.execute();
                        call1.close();

                        // The JobObjects row is deleted after the rows in the tables keyed by its
                        // JobObjectId.
                        call1 = conn.prepareCall(
                                MessageFormat.format("delete from JobObjects where id={0}",
                                        wrapValue(jobObjectId)));
                        call1.execute();
                        call1.close();

                        // delete the job's execution steps for this source
                        call1 = conn.prepareCall(
                                MessageFormat.format("delete from JobExecutionSteps where Job={0} and SourceVid={1}",
                                        wrapValue(jobId), wrapValue(sourceVid)));
                        call1.execute();
                        call1.close();

                        // remember the job so its edit2 alarms get dismissed

                        affectedJobIds.add(jobId);
                        log(MessageFormat.format("Deleted JobObject ID {0} and its child structures.", jobObjectId));
                        break;
                    }
                    // Both forget variants behave the same: the row stays and only TargetVid and
                    // CustomState are cleared.
                    case FORGET_KEEP_TARGET:
                    case FORGET_REMOVE_TARGET: {
                        // reset targetVid
                        CallableStatement call2 = conn.prepareCall(
                                MessageFormat.format("update JobObjects set TargetVid=null, CustomState=null where id={0}",
                                        wrapValue(jobObjectId)));
                        call2.execute();
                        call2.close();

                        affectedJobIds.add(jobId);
                        log(MessageFormat.format("Reset targetVid for JobObject ID {0}", jobObjectId));
                        break;
                    }
                }

                // Only rows with a known action reach this point. A table holding nothing but
                // unknown values therefore still logs the nothing-to-update message.
                count++;
            }
        }

        if (count == 0) {
            log("no NextRunAction JOs, nothing to update.");
        }


        call.close();

        return affectedJobIds;
    }
}
