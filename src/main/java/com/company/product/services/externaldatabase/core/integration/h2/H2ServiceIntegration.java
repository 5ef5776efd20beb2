/*
 * Implements the database-type operations for the embedded H2 database. Questions about servers
 * (the URL, version, rights, creation) get fixed answers, since the database is a local file
 * opened by URL. Dumping writes one SQL script with SCRIPT TO. Loading empties the database and
 * runs that script back with RUNSCRIPT FROM. The temporary-database import steps and
 * switchSessionFactory throw FeatureNotSupportedException. Switching and migrating are handed to
 * the injected operation beans. Saving settings goes to the database management service with H2's
 * driver and dialect.
 */
package com.company.product.services.externaldatabase.core.integration.h2;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.MigrateH2ToPostgreSQLOperation;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The embedded H2 database, where the product keeps its data until it moves to an external one.
 * The product leaves it by switching to, or migrating its data into, a PostgreSQL database; the
 * embedded database is created when it is first opened, and is dumped to and loaded from one SQL
 * script.
 */
@Service("h2ServiceIntegration")
public class H2ServiceIntegration implements DatabaseTypeServiceIntegration {

    /**
     * Written into the saved settings by saveDatabaseSettings, together with DIALECT.
     */
    public static final String DRIVER_CLASS = "org.h2.Driver";
    public static final String DIALECT = "org.hibernate.dialect.H2Dialect";

    /**
     * The script a dump of the embedded database is written to.
     */
    static final String DUMP_FILE = "h2_dump.sql";

    /**
     * Stores the current Unix time in whole seconds in the system.product.alive setting.
     */
    static final String PRODUCT_ALIVE_UPDATE_SQL = "update Settings set VALUE = cast(datediff('SECOND', timestamp '1970-01-01 00:00:00', "
            + "current_timestamp) as varchar) where NAME = 'system.product.alive'";

    /**
     * Stores the database settings passed to saveDatabaseSettings.
     */
    @Autowired
    private DatabaseManagementService databaseManagementService;

    /**
     * Carries out switchDatabase and reports its state through getSwitchDatabaseState.
     */
    @Autowired
    private SwitchDatabaseOperation switchDatabaseOperation;

    /**
     * Carries out migrateDatabase.
     */
    @Autowired
    private MigrateH2ToPostgreSQLOperation migrateH2ToPostgreSQLOperation;

    /**
     * An embedded database has no server: its URL is the database itself.
     */
    @Override
    public String getDefaultDatabaseUrl(String serverUrl) {
        // For serverUrl "jdbc:h2:./data", the result is the same text.
        return serverUrl;
    }

    /**
     * The embedded database is the one the product ships with.
     */
    @Override
    public boolean checkSupportedVersion(Connection connection) {
        return true;
    }

    /**
     * An embedded database is created by opening it.
     */
    @Override
    public boolean canCreateDatabase(Connection connection, String username) {
        return true;
    }

    /**
     * The connection reaches one database only: the name exists when it is that database's.
     */
    @Override
    public boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException {
        // getCatalog may return null, which gives false. The match ignores case, so "PRODUCT"
        // matches a catalog named "product".
        String catalog = connection.getCatalog();
        return catalog != null && catalog.equalsIgnoreCase(databaseName);
    }

    @Override
    public void updateProductAlive(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The row count is ignored. If no system.product.alive row exists, nothing changes and
            // no error is raised.
            statement.executeUpdate(PRODUCT_ALIVE_UPDATE_SQL);
        }
    }

    /**
     * Nothing to do: an embedded database comes into being when it is first opened.
     */
    @Override
    public void createNewDatabase(Connection connection, String databaseName) {
    }

    @Override
    public void cleanupDatabase(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // H2's DROP ALL OBJECTS removes every table, view, sequence and other object in the
            // database, leaving it empty.
            statement.execute("DROP ALL OBJECTS");
        }
    }

    @Override
    public void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException {
        File folder = new File(folderPath);
        // Creates any missing parent folders. It throws IOException if the folder cannot be made
        // or a plain file has that name.
        FileUtils.forceMkdir(folder);
        try (PreparedStatement statement = connection.prepareStatement("SCRIPT TO ?")) {
            // The absolute path makes H2 write into this folder whatever its own working
            // directory. It is bound as a parameter rather than spliced into the SQL.
            statement.setString(1, new File(folder, DUMP_FILE).getAbsolutePath());
            statement.execute();
        }
    }

    /**
     * Loads the dump into the database the connection reaches, after emptying it.
     */
    @Override
    public void importDatabaseFromDumpFolder(Connection connection, String folderPath) throws SQLException {
        File script = new File(folderPath, DUMP_FILE);
        // Checked before cleanupDatabase, so a missing dump fails before anything is dropped.
        if (!script.isFile()) {
            throw new SQLException("No database dump: " + script.getAbsolutePath());
        }
        // Emptying first keeps the script's CREATE statements from meeting objects that already
        // exist.
        cleanupDatabase(connection);
        try (PreparedStatement statement = connection.prepareStatement("RUNSCRIPT FROM ?")) {
            statement.setString(1, script.getAbsolutePath());
            statement.execute();
        }
    }

    /**
     * An embedded database is loaded in place, not through a temporary database on a server.
     */
    @Override
    public void prepareImportDatabase(Connection connection, String tempDatabaseName) {
        // Callers must use importDatabaseFromDumpFolder for this type; every call to the
        // temporary-database steps throws.
        throw new FeatureNotSupportedException("an embedded database is imported in place");
    }

    @Override
    public void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) {
        throw new FeatureNotSupportedException("an embedded database is imported in place");
    }

    @Override
    public void cleanupImportDatabase(Connection connection, String tempDatabaseName) {
        throw new FeatureNotSupportedException("an embedded database is imported in place");
    }

    @Override
    public void saveDatabaseSettings(String jdbcUrl, String databasePath, String user, String password)
            throws ExternalDatabaseServiceException {
        try {
            // The settings always name H2's driver and dialect, whatever the URL says.
            databaseManagementService.overwriteDatabaseSettings(
                    new OverwriteDatabaseSettingsRequest(DRIVER_CLASS, DIALECT, jdbcUrl, databasePath, user, password));
        } catch (Throwable t) {
            // Every Throwable, errors included, reaches the caller as
            // ExternalDatabaseServiceException, with the original as its cause.
            throw new ExternalDatabaseServiceException(t);
        }
    }

    @Override
    public SwitchDatabaseState getSwitchDatabaseState() {
        // Delegates to the switch operation, which keeps the state between calls.
        return switchDatabaseOperation.getSwitchDatabaseState();
    }

    /**
     * Moves the product from the embedded database to the request's database, which already holds
     * the product's data.
     */
    @Override
    public void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        // Failures surface as ExternalDatabaseServiceException from the operation.
        switchDatabaseOperation.run(request);
    }

    /**
     * Copies the embedded database into the request's database and moves the product onto it.
     */
    @Override
    public void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
        // Delegates to the migration operation, which does the copy and the move.
        migrateH2ToPostgreSQLOperation.run(request);
    }

    /**
     * The product only leaves the embedded database; it never moves back onto it while running.
     */
    @Override
    public void switchSessionFactory() {
        // Every call throws FeatureNotSupportedException.
        throw new FeatureNotSupportedException("the product does not move back onto the embedded database while it runs");
    }
}
