/*
 * Runs the version 6.1 change that moves log truncation user names and passwords out of job
 * options into Credentials rows, which each job object then references. The tables live in an
 * in-memory H2 database opened per test and dropped when the connection closes, and the change
 * runs on that connection through a Liquibase H2Database. Credential ids come from auto_increment,
 * so the test reads them back instead of assuming their values.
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

class UpdateLogTruncationCredentialsTest {

    private Connection connection;

    @BeforeEach
    void createTables() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:log-truncation-credentials", "sa", "");
        execute("create table JobOptions (Id bigint primary key, LogTruncationMode int, LogTruncationUsername varchar(64),"
                        + " LogTruncationPassword varchar(64))",
                "create table Jobs (Id bigint primary key, JobOptionsId bigint)",
                "create table JobObjects (Id bigint primary key, JobId bigint, LogTruncationCredentialVid varchar(64))",
                "create table Credentials (Id bigint auto_increment primary key, Name varchar(64), Username varchar(64),"
                        + " Password varchar(64), Type int)");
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

    @Test
    void eachJobThatTruncatesLogsGetsItsOwnCredentialForAllItsObjects() throws Exception {
        // Options 100 (mode 1) and 300 (mode 2) share user sa and password p'w, while options 200
        // have mode 0. The doubled quote checks that a quote inside a password survives the copy.
        // Job 1 has two objects; jobs 2 and 3 have one each.
        execute("insert into JobOptions values (100, 1, 'sa', 'p''w'), (200, 0, 'nobody', 'x'), (300, 2, 'sa', 'p''w')",
                "insert into Jobs values (1, 100), (2, 200), (3, 300)",
                "insert into JobObjects values (10, 1, null), (11, 1, null), (20, 2, null), (30, 3, null)");

        H2Database database = new H2Database();
        database.setConnection(new JdbcConnection(connection));
        new UpdateLogTruncationCredentials().execute(database);

        List<String> credentials = rows("select Id, Name, Username, Password, Type from Credentials order by Id");
        // There are two rows, not one: jobs 1 and 3 each get their own credential even though they
        // hold the same user and password, and job 2, with mode 0, gets none.
        assertEquals(2, credentials.size());
        String first = credentials.get(0).split("\\|")[0];
        String second = credentials.get(1).split("\\|")[0];
        // Each credential takes the user name as its Name, holds the password with its single
        // quote intact, and has Type 0.
        assertEquals(List.of(first + "|sa|sa|p'w|0", second + "|sa|sa|p'w|0"), credentials);
        // Objects refer to their job's credential as CREDENTIAL- plus its id, e.g. id 1 gives
        // CREDENTIAL-1 on both objects of job 1. The lower id belongs to job 1, and object 20
        // keeps null.
        assertEquals(List.of("10|CREDENTIAL-" + first, "11|CREDENTIAL-" + first, "20|null", "30|CREDENTIAL-" + second),
                rows("select Id, LogTruncationCredentialVid from JobObjects order by Id"));
    }
}
