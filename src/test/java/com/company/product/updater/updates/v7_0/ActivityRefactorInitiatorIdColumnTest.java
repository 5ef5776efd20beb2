/*
 * Runs the version 7.0 change that splits the text InitiatorId of each Activity row into an
 * Initiator ordinal and, for users only, a numeric UserId. The table is created in an in-memory H2
 * database per test and discarded on close, and the change runs on that connection through a
 * Liquibase H2Database. One test traces the three known prefixes; the other shows that an unknown
 * prefix fails the whole change.
 */
package com.company.product.updater.updates.v7_0;

import com.company.product.services.activity.core.model.Activity;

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

class ActivityRefactorInitiatorIdColumnTest {

    private Connection connection;

    @BeforeEach
    void createTable() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:activity-initiator", "sa", "");
        execute("create table Activity (Id bigint primary key, InitiatorId varchar(64), Initiator int, UserId bigint)");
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
     * Reads Id, Initiator and UserId in Id order, with a missing UserId shown as null.
     */
    private List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select Id, Initiator, UserId from Activity order by Id")) {
            while (rs.next()) {
                rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
            }
        }
        return rows;
    }

    private void runChange() throws Exception {
        H2Database database = new H2Database();
        database.setConnection(new JdbcConnection(connection));
        new ActivityRefactorInitiatorIdColumn().execute(database);
    }

    @Test
    void theInitiatorIdIsSplitIntoTheInitiatorAndTheUserOfAUserInitiator() throws Exception {
        // One id per known prefix, USER, SYSTEM and SCHEDULE, each followed by a number.
        execute("insert into Activity (Id, InitiatorId) values (1, 'USER-42'), (2, 'SYSTEM-7'), (3, 'SCHEDULE-0')");

        runChange();

        // USER-42 gives the USER ordinal and user 42. SYSTEM-7 maps to AUTOMATIC, and its 7 is
        // dropped, as is the 0 of SCHEDULE-0.
        assertEquals(List.of("1|" + Activity.INITIATOR.USER.ordinal() + "|42",
                        "2|" + Activity.INITIATOR.AUTOMATIC.ordinal() + "|null",
                        "3|" + Activity.INITIATOR.SCHEDULE.ordinal() + "|null"),
                rows());
    }

    @Test
    void anUnknownInitiatorFailsTheChange() throws SQLException {
        // ROBOT is not a known prefix, so the change fails with a CustomChangeException.
        execute("insert into Activity (Id, InitiatorId) values (1, 'ROBOT-1')");

        assertThrows(CustomChangeException.class, this::runChange);
    }
}
