/*
 * Runs the version 6.0 custom change against an in-memory H2 database and reads back the converted
 * job options. Each test gets fresh minimal tables from createTables and loses them when
 * dropDatabase closes the only connection. runChange wraps that same connection in a Liquibase
 * H2Database, so the change sees exactly the rows the test inserted. The first test traces how
 * each flag becomes a mode, and the second shows the change failing on replica options that no job
 * owns.
 */
package com.company.product.updater.updates.v6_0;

import com.company.product.services.job.management.core.model.JobOptions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.core.H2Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConvertJobEncryptionNetAccelThinDiskFlagsTest {

    private Connection connection;

    @BeforeEach
    void createTables() throws SQLException {
        // The named in-memory database lives as long as this connection; closing it in
        // dropDatabase discards all rows, so tests never see each other's data.
        connection = DriverManager.getConnection("jdbc:h2:mem:convert-job-flags", "sa", "");
        execute("create table JobOptions (Id bigint primary key, Encryption boolean, Compression boolean,"
                        + " NetworkAccelerationMode int, EncryptionMode int, ThinDiskMode int)",
                "create table Jobs (Id bigint primary key, JobOptionsId bigint)",
                "create table vmware_JobProperties (Id bigint primary key, JOB_ID bigint, ReplicaOptionsId bigint)",
                "create table vmware_JobToReplicaOptions (Id bigint primary key, ThinDisk boolean)");
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        connection.close();
    }

    private void execute(String... statements) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Joins the first four columns of each row with '|'. A SQL NULL becomes the text null, so
     * options 300, which have no thin disk mode, end in |null.
     */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4));
            }
        }
        return rows;
    }

    private void runChange() throws Exception {
        H2Database database = new H2Database();
        database.setConnection(new JdbcConnection(connection));
        new ConvertJobEncryptionNetAccelThinDiskFlags().execute(database);
    }

    @Test
    void flagsBecomeModesAndTheReplicaThinDiskFlagReachesItsJobsOptions() throws Exception {
        // Options 100 and 200 hold opposite flag pairs, and options 300 hold none. Jobs 1 and 2
        // own options 100 and 200, and through vmware_JobProperties rows 10 and 20 they own
        // replica options 1000 (thin) and 2000 (not thin). No job owns options 300.
        execute("insert into JobOptions (Id, Encryption, Compression) values (100, true, false), (200, false, true), (300, null, null)",
                "insert into Jobs values (1, 100), (2, 200)",
                "insert into vmware_JobProperties values (10, 1, 1000), (20, 2, 2000)",
                "insert into vmware_JobToReplicaOptions values (1000, true), (2000, false)");

        runChange();

        // Options 100 have Encryption true and Compression false, giving NORMAL encryption and
        // NONE acceleration; replica 1000 reaches them through properties 10 and job 1, giving
        // FORCE_THIN. Options 200 are the reverse, with AUTO acceleration, and replica 2000's
        // false gives AUTO thin disk. Options 300 have null flags, so both modes are NONE, and
        // their thin disk mode stays null because no replica options lead to them.
        assertEquals(List.of(
                        "100|" + JobOptions.NETWORK_ACCELERATION_MODE.NONE.ordinal() + "|" + JobOptions.ENCRYPTION_MODE.NORMAL.ordinal()
                                + "|" + JobOptions.THIN_DISK_MODE.FORCE_THIN.ordinal(),
                        "200|" + JobOptions.NETWORK_ACCELERATION_MODE.AUTO.ordinal() + "|" + JobOptions.ENCRYPTION_MODE.NONE.ordinal()
                                + "|" + JobOptions.THIN_DISK_MODE.AUTO.ordinal(),
                        "300|" + JobOptions.NETWORK_ACCELERATION_MODE.NONE.ordinal() + "|" + JobOptions.ENCRYPTION_MODE.NONE.ordinal() + "|null"),
                rows("select Id, NetworkAccelerationMode, EncryptionMode, ThinDiskMode from JobOptions order by Id"));
    }

    @Test
    void replicaOptionsWithoutAnOwningJobFailTheChange() throws SQLException {
        // No vmware_JobProperties row points at replica options 3000, so the change cannot find
        // the job whose options it should update.
        execute("insert into vmware_JobToReplicaOptions values (3000, true)");

        CustomChangeException e = assertThrows(CustomChangeException.class, this::runChange);
        // String.valueOf turns a null message into the text null, so the check fails instead of
        // throwing a NullPointerException.
        assertTrue(String.valueOf(e.getMessage()).contains("cannot find parent JobProperties"), e.getMessage());
    }
}
