/*
 * Runs the version 6.1 change that handles job objects by their NextRunAction code, on an
 * in-memory H2 database holding the job object tables and the tables that point at them. Code 1
 * deletes the object together with its component mappings, runtime info, other targets and the
 * execution steps of its job and source. Code 2 keeps the object but clears its target and custom
 * state. With either code, the edit2 events of the object's job are dismissed. Null and unknown
 * codes, other event names and jobs without handled objects are left unchanged. As in the other
 * change tests, the tables are created fresh per test and the change runs on the same connection.
 */
package com.company.product.updater.updates.v6_1;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import liquibase.database.core.H2Database;
import liquibase.database.jvm.JdbcConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoveJobObjectsWithNextRunActionTest {

    private Connection connection;

    @BeforeEach
    void createTables() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:remove-job-objects", "sa", "");
        execute("create table JobObjects (Id bigint primary key, NextRunAction smallint, SourceVid varchar(64), JobId bigint,"
                        + " JobObjectRuntimeInfoId bigint, TargetVid varchar(64), CustomState varchar(64))",
                "create table JobObjectComponentMappings (Id bigint primary key, JobObjectId bigint)",
                "create table JobObjectRuntimeInfo (Id bigint primary key)",
                "create table JobObjectOtherTargets (Id bigint primary key, JobObjectId bigint)",
                "create table JobExecutionSteps (Id bigint primary key, Job bigint, SourceVid varchar(64))",
                "create table Events (Id bigint primary key, Name varchar(64), JobId bigint, Dismissed boolean)");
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
     * Joins every column of each row with '|', whatever the column count, so one helper serves
     * single-column and multi-column queries alike; NULL prints as null and booleans as H2 gives
     * them, e.g. 1|TRUE.
     */
    private List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private void runChange() throws Exception {
        H2Database database = new H2Database();
        database.setConnection(new JdbcConnection(connection));
        new RemoveJobObjectsWithNextRunAction().execute(database);
    }

    @Test
    void aDeletedObjectTakesItsChildRowsAndAForgottenOneLosesItsTarget() throws Exception {
        // Objects 1 (code 1, runtime info 11) and 3 (no code, runtime info 13) share job 7; object
        // 2 (code 2, job 9) has no runtime info. Each child table has one row for object 1 and one
        // for object 3. Step 3 uses object 1's source vm-1 but under job 9.
        execute("insert into JobObjects values (1, 1, 'vm-1', 7, 11, 't-1', 'c'), (2, 2, 'vm-2', 9, null, 't-2', 'c'),"
                        + " (3, null, 'vm-3', 7, 13, 't-3', 'c')",
                "insert into JobObjectComponentMappings values (1, 1), (2, 3)",
                "insert into JobObjectRuntimeInfo values (11), (13)",
                "insert into JobObjectOtherTargets values (1, 1), (2, 3)",
                "insert into JobExecutionSteps values (1, 7, 'vm-1'), (2, 7, 'vm-3'), (3, 9, 'vm-1')",
                "insert into Events values (1, 'edit2', 7, false), (2, 'edit2', 9, false), (3, 'other', 7, false), (4, 'edit2', 12, false)");

        runChange();

        // Object 1 is gone, object 2 survives with TargetVid and CustomState set to null, and
        // object 3 is untouched.
        assertEquals(List.of("2|vm-2|null|null", "3|vm-3|t-3|c"), rows("select Id, SourceVid, TargetVid, CustomState from JobObjects order by Id"));
        assertEquals(List.of("3"), rows("select JobObjectId from JobObjectComponentMappings"));
        assertEquals(List.of("13"), rows("select Id from JobObjectRuntimeInfo"));
        assertEquals(List.of("3"), rows("select JobObjectId from JobObjectOtherTargets"));
        // Step 1 (job 7, vm-1) is deleted with object 1, while step 3 shares the source vm-1 but
        // belongs to job 9 and stays; steps are therefore matched by job and source together.
        assertEquals(List.of("2", "3"), rows("select Id from JobExecutionSteps order by Id"));
        // Events 1 and 2 are edit2 events of jobs 7 and 9, which had handled objects. Event 3 has
        // another name, and event 4 belongs to job 12, which has no job objects, so both stay
        // undismissed.
        assertEquals(List.of("1|TRUE", "2|TRUE", "3|FALSE", "4|FALSE"), rows("select Id, Dismissed from Events order by Id"));
    }

    @Test
    void anUnknownActionCodeLeavesTheObjectAndItsAlarmsAlone() throws Exception {
        // Code 9 is neither 1 nor 2, so the object keeps its target, runtime info 15 stays, and
        // the edit2 event of its job 12 is not dismissed.
        execute("insert into JobObjects values (5, 9, 'vm-5', 12, 15, 't-5', 'c')",
                "insert into JobObjectRuntimeInfo values (15)",
                "insert into Events values (4, 'edit2', 12, false)");

        runChange();

        assertEquals(List.of("5|t-5"), rows("select Id, TargetVid from JobObjects"));
        assertEquals(List.of("15"), rows("select Id from JobObjectRuntimeInfo"));
        assertEquals(List.of("FALSE"), rows("select Dismissed from Events"));
    }
}
