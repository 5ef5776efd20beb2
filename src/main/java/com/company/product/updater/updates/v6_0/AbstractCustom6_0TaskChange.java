/*
 * For a replica options row, finds the owning job and that job's options row in two queries. The
 * first maps the replica options id to a JOB_ID through vmware_JobProperties. The second reads
 * that job's JobOptionsId from Jobs. Either lookup with no row fails the change with
 * CustomChangeException.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import liquibase.exception.CustomChangeException;

/**
 * Base of the changes of the 6.0 schema, where the replica options of a job are found through its
 * job properties.
 */
public abstract class AbstractCustom6_0TaskChange extends AbstractCustomTaskChange {

    /**
     * The job, and its job options, that own the replica options row.
     */
    protected Pair<Long, Long> getJobIdAndJobOptionsId(Connection conn, long replicaOptionsId) throws SQLException, CustomChangeException {
        // Starts at 0 only so the variable is set; a failed lookup throws before it is used.
        long jobId = 0;
        try (PreparedStatement statement = conn.prepareStatement("select JOB_ID from vmware_JobProperties where ReplicaOptionsId = ?")) {
            statement.setLong(1, replicaOptionsId);
            try (ResultSet rs = statement.executeQuery()) {
                // exception always throws, so getLong below never runs on an empty result. With
                // several rows, only the first counts.
                if (!rs.next()) {
                    exception("cannot find parent JobProperties");
                }
                jobId = rs.getLong(1);
            }
        }
        long jobOptionsId = 0;
        try (PreparedStatement statement = conn.prepareStatement("select JobOptionsId from Jobs where id = ?")) {
            // Uses the job id found by the first query, so the two queries must run in this order.
            statement.setLong(1, jobId);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    exception("cannot find parent JobOptions");
                }
                jobOptionsId = rs.getLong(1);
            }
        }
        // The first element is the job id and the second its job options id.
        return new ImmutablePair<>(jobId, jobOptionsId);
    }
}
