/*
 * Declares the operations the external-database feature needs from one database type. These are:
 * building a URL, checking version and rights, creating, emptying, dumping and loading a database,
 * recording that the product is alive, and saving settings. The switch and migrate operations move
 * the product onto another database. The import steps come in two forms: a load straight from a
 * dump folder, or a prepare, commit and cleanup sequence through a temporary database. An
 * implementation may reject the sequence form, as the H2 one does.
 */
package com.company.product.services.externaldatabase.core.integration;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * One kind of database the product can keep its data in: how to reach, check, create, clean, dump
 * and load such a database, and how to move the product onto it.
 */
public interface DatabaseTypeServiceIntegration {

    /**
     * Derives the default database URL from a server URL; the H2 implementation returns it
     * unchanged.
     */
    String getDefaultDatabaseUrl(String serverUrl);

    boolean checkSupportedVersion(Connection connection) throws SQLException;

    boolean canCreateDatabase(Connection connection, String username) throws SQLException;

    boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException;

    void updateProductAlive(Connection connection) throws SQLException;

    void createNewDatabase(Connection connection, String databaseName) throws SQLException;

    void cleanupDatabase(Connection connection) throws SQLException;

    /**
     * Writes the connected database to files in the given folder, for importDatabaseFromDumpFolder
     * to read back.
     */
    void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException;

    void importDatabaseFromDumpFolder(Connection connection, String folderPath) throws SQLException;

    /**
     * First step of the temporary-database import. commitImportDatabase then moves it to the final
     * name, and cleanupImportDatabase removes it.
     */
    void prepareImportDatabase(Connection connection, String tempDatabaseName) throws SQLException;

    void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) throws SQLException;

    void cleanupImportDatabase(Connection connection, String tempDatabaseName) throws SQLException;

    void saveDatabaseSettings(String jdbcUrl, String databasePath, String user, String password)
            throws ExternalDatabaseServiceException;

    SwitchDatabaseState getSwitchDatabaseState();

    void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException;

    void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException;

    void switchSessionFactory();
}
