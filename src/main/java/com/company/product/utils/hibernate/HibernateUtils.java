/*
 * Reaches the JDBC connection behind a Hibernate session. It uses that connection to turn H2's
 * undo log off around a piece of work, and it detects the database from connection metadata.
 */
package com.company.product.utils.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import org.hibernate.Session;

/**
 * Helpers for Hibernate sessions.
 */
public final class HibernateUtils {

    private HibernateUtils() {
    }

    /**
     * The JDBC connection of the session, still owned by the session.
     */
    public static Connection getConnection(Session session) {
        // The lambda returns the connection itself, which the session keeps managing; callers must
        // not close it.
        return session.doReturningWork(connection -> connection);
    }

    /**
     * Runs the work with H2's undo log switched off for the session's connection, so that large
     * changes don't fill it; on other databases the work just runs.
     */
    public static void runWithoutH2UndoLog(Session session, Runnable work) {
        Connection connection = getConnection(session);
        boolean h2 = isH2(connection);
        if (h2) {
            execute(connection, "SET UNDO_LOG 0");
        }
        try {
            work.run();
        } finally {
            if (h2) {
                execute(connection, "SET UNDO_LOG 1");
            }
        }
    }

    private static boolean isH2(Connection connection) {
        try {
            // Detection is a case-insensitive search for H2 in the product name; a metadata
            // failure is treated as not H2.
            return connection.getMetaData().getDatabaseProductName().toUpperCase(Locale.ROOT).contains("H2");
        } catch (SQLException e) {
            return false;
        }
    }

    private static void execute(Connection connection, String sql) {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            // SQL failures become unchecked so that runWithoutH2UndoLog needs no throws clause.
            throw new IllegalStateException("Cannot run " + sql, e);
        }
    }
}
