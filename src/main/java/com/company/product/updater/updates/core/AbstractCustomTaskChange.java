/*
 * Gives Liquibase custom Java changes empty defaults for setup, resource access and validation, so
 * a subclass only writes its execute logic. It also offers shared helpers: logging prefixed with
 * the subclass name, failing the change through CustomChangeException, running one SQL statement,
 * and turning a Java value into an SQL literal.
 */
package com.company.product.updater.updates.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the Java changes of the change logs.
 */
public abstract class AbstractCustomTaskChange implements CustomTaskChange {

    /**
     * One static logger for every subclass; log puts the subclass name before each message.
     */
    private static final Logger LOGGER = LogManager.getLogger("Main");

    @Override
    public String getConfirmationMessage() {
        // A subclass named Foo reports "Foo done".
        return getClass().getSimpleName() + " done";
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        // Always returns an empty error set, so validation passes unless a subclass overrides
        // this.
        return new ValidationErrors();
    }

    protected void log(String message) {
        LOGGER.info(getClass().getSimpleName() + ": " + message);
    }

    /**
     * Fails the change with the message.
     */
    protected void exception(String message) throws CustomChangeException {
        // Always throws. Code after a call to this never runs.
        throw new CustomChangeException(message);
    }

    protected void executeStatement(Connection connection, String sql) throws SQLException {
        // Try-with-resources closes the statement even when execute fails. The connection stays
        // open because the caller owns it.
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * The value as an SQL literal: null, a number or boolean as it is, anything else quoted.
     */
    protected String wrapValue(Object value) {
        if (value == null) {
            return "null";
        }
        // Numbers and booleans print bare, so 5 gives 5 and true gives true.
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Single quotes are doubled inside the literal, so O'Brien becomes 'O''Brien'. Any other
        // type uses its toString inside quotes.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
