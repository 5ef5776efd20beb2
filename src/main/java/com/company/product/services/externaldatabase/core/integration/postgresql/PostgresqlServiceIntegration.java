/*
 * Implements the PostgreSQL database-type integration over plain JDBC: version and privilege
 * checks, database creation and cleanup, and a folder-based dump and restore. Export reads the
 * live schema through DatabaseMetaData and system catalogs. It writes five SQL scripts with one
 * statement per line, plus one CSV per table through the driver's COPY support. Import replays
 * those same files in a fixed order: tables, data, primary keys, foreign keys, indexes, sequences.
 * A restore uses a temporary database: prepareImportDatabase recreates it empty,
 * commitImportDatabase drops the real database and renames the temporary one in its place, and
 * cleanupImportDatabase drops it.
 */
package com.company.product.services.externaldatabase.core.integration.postgresql;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionManager;

@Service
public class PostgresqlServiceIntegration implements DatabaseTypeServiceIntegration {

    /**
     * Shared session factory; switchSessionFactory casts it to DynamicSessionFactory and retargets
     * it at postgreSQLSessionFactory.
     */
    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    /**
     * Receives the driver, dialect and connection settings written by saveDatabaseSettings.
     */
    @Autowired
    private DatabaseManagementService databaseManagementService;

    /**
     * Cast to HibernateTransactionManager in switchSessionFactory, so the bean must be of that
     * type or the switch fails with a ClassCastException.
     */
    @Autowired
    @Qualifier("transactionManager" )
    protected TransactionManager transactionManager;

    /**
     * Target factory that switchSessionFactory installs into both the transaction manager and the
     * shared session factory.
     */
    @Autowired
    @Qualifier("postgreSQLSessionFactory")
    protected SessionFactory postgreSQLSessionFactory;

    /**
     * Used only by decodeValue to report a decoding failure.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * PostgreSQL's identifier length limit; generateForeignKeys replaces longer foreign key names
     * with a generated one.
     */
    private static final int CONSTRAINT_NAME_MAX_LENGTH = 63;
    /**
     * Declared VARCHAR columns wider than this are written as text, with no length, by
     * generateCreateTable.
     */
    private static final int MAX_VARCHAR_SIZE = 10485760;
    /**
     * The five script names are shared by the generate* methods that write them on export and the
     * create* methods that replay them on import, so both sides must keep the same names.
     */
    private static final String CREATE_TABLES_FILE = "createtables_postgresql.sql";
    private static final String CREATE_PRIMARY_KEYS_FILE = "createprimarykeys_postgresql.sql";
    private static final String CREATE_FOREIGN_KEYS_FILE = "createforeignkeys_postgresql.sql";
    private static final String CREATE_INDEXES_FILE = "createindexes_postgresql.sql";
    private static final String CREATE_SEQUENCES_FILE = "createsequences_postgresql.sql";

    /**
     * Stores the current Unix time in whole seconds, cast to int, in the 'system.product.alive'
     * settings row.
     */
    public static final String PRODUCT_ALIVE_UPDATE_SQL =
            "update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'";

    /**
     * Captures the first run of digits that follows at least one non-digit; for "PostgreSQL 13.4
     * on ..." group 1 is "13".
     */
    public static final String VERSION_REGEX = "[^\\d]+(\\d+)";

    /**
     * Lowest major version that checkSupportedVersion accepts.
     */
    public static final int SUPPORTED_VERSION_MIN = 10;

    /**
     * Name of the maintenance database that getDefaultDatabaseUrl appends to a server URL.
     */
    private static final String DATABASE_DEFAULT = "postgres";

    /**
     * Every generated statement ends with this separator; runSqlScript relies on readLine to split
     * the file back into one statement per line.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public String getDefaultDatabaseUrl(String serverUrl) {
        // Plain concatenation, so serverUrl must already end where a database name goes, such as a
        // trailing slash.
        return serverUrl + DATABASE_DEFAULT;
    }

    @Override
    public boolean checkSupportedVersion(Connection connection) throws SQLException {

        // Stays false when the query returns no row or the version string has no parsable number,
        // since getVersion then yields 0.
        boolean isSupportedVersion = false;

        try (Statement statement = connection.createStatement()) {

            statement.execute("SELECT version()");

            try (ResultSet rs = statement.getResultSet()) {
                if (rs.next()) {
                    String versionString = rs.getString(1);
                    // For a server reporting 9.6 this gives 9, which is below
                    // SUPPORTED_VERSION_MIN and is rejected; 12.x gives 12 and is accepted.
                    int version = getVersion(versionString);
                    if (version >= SUPPORTED_VERSION_MIN) {
                        isSupportedVersion = true;
                    }
                }
            }
        }
        return isSupportedVersion;
    }

    @Override
    public boolean canCreateDatabase(
            Connection connection,
            String username) throws SQLException {
        // Matches either the full login or the part before "@", so "admin@server" is checked as
        // both "admin@server" and "admin".
        String select = "SELECT usecreatedb, usesuper FROM pg_user WHERE usename=? or usename=?";

        try (PreparedStatement statement = connection.prepareStatement(select)) {
            statement.setString(1, username);
            // split always yields at least one element, so index 0 exists even when the name has
            // no "@".
            statement.setString(2, username.split("@")[0]);

            try (ResultSet rs = statement.executeQuery()) {
                // Only the first matching row is read, and only its usecreatedb flag decides the
                // result.
                if (rs.next()) {
                    Boolean canUseCreateDb = rs.getBoolean(1);

                    return Boolean.TRUE.equals(canUseCreateDb);
                }
            }
        }

        // A user with no row in pg_user is treated as unable to create databases.
        return false;
    }

    @Override
    public boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException {

        // Starts as "new" and flips when a non-template database with the same name is found; the
        // method returns the inverse, so true means the name already exists.
        boolean isNewDb = true;
        // Names arrive URL-encoded; "my%20db" is compared as "my db".
        databaseName = decodeValue(databaseName);

        try (Statement statement = connection.createStatement()) {
            try (ResultSet rs = statement.executeQuery("SELECT datname FROM pg_database WHERE " +
                    "datistemplate = false;")) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    // Plain case-sensitive equality against pg_database.datname.
                    if (name.equals(databaseName)) {
                        isNewDb = false;
                        break;
                    }
                }
            }
        }

        return !isNewDb;
    }

    @Override
    public void updateProductAlive(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Updates zero rows without error if the settings row is absent.
            stmt.executeUpdate(PRODUCT_ALIVE_UPDATE_SQL);
        }
    }

    @Override
    public void createNewDatabase(Connection connection, String databaseName) throws SQLException {

        // URL-decodes first, so "%22" and a literal quote both end up as a double quote that the
        // next line escapes.
        databaseName = decodeValue(databaseName);

        try (PreparedStatement stmt = connection.prepareStatement("CREATE DATABASE \""
                + databaseName.replace("\"", "\"\"") + "\"")) {
            stmt.executeUpdate();
        }
    }

    @Override
    public void cleanupDatabase(Connection connection) throws SQLException {
        // Tables go first with CASCADE, which also removes their indexes, owned sequences and
        // referencing constraints, so the later index and sequence passes only see what is left
        // over.
        removeExistingTables(connection);
        removeExistingIndexes(connection);
        removeExistingSequences(connection);
    }

    @Override
    public void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException  {
        // Table definitions and data are written before keys, indexes and sequences, in the same
        // order importDatabaseFromDumpFolder replays them.
        generateCreateAllTables(connection, folderPath);
        exportAllTablesData(connection, folderPath);
        generatePrimaryKeys(connection, folderPath);
        generateForeignKeys(connection, folderPath);
        generateIndexes(connection, folderPath);
        generateSequences(connection, folderPath);
    }

    @Override
    public void importDatabaseFromDumpFolder(Connection connection, String folderPath) throws SQLException {
        // Data is loaded after the tables exist but before any key or index is created, so CSV
        // files can be copied table by table in any order without foreign key checks and without
        // per-row index upkeep.
        createTables(connection, folderPath);
        importAllTablesData(connection, folderPath);
        // Keys and indexes are built after all rows are present; a duplicate or dangling value in
        // the CSV data makes these statements fail rather than the COPY.
        createPrimaryKeys(connection, folderPath);
        createForeignKeys(connection, folderPath);
        createIndexes(connection, folderPath);
        // Sequences come last; their RESTART values continue after the exported last_value.
        createSequences(connection, folderPath);
    }

    @Override
    public void prepareImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        // Dropping first guarantees the temporary database is empty even if a previous import left
        // one behind.
        try (PreparedStatement dropStmt = connection.prepareStatement("DROP DATABASE IF EXISTS "
                + "\"" + tempDatabaseName + "\"")) {
            dropStmt.execute();
        }

        try (PreparedStatement createStmt = connection.prepareStatement("CREATE DATABASE \""
                + tempDatabaseName + "\"")) {
            createStmt.execute();
        }
    }

    @Override
    public void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) throws SQLException {

        databaseName = decodeValue(databaseName);
        // Escaped copy for the quoted identifiers below; the unescaped decoded name is kept for
        // the bind parameter in the terminate query.
        String quotedDatabaseName = databaseName.replace("\"", "\"\"");

        // Revoking CONNECT first keeps new sessions from reaching the database between terminating
        // the current ones and dropping it.
        try (PreparedStatement revokeStmt = connection.prepareStatement("REVOKE CONNECT ON DATABASE \""
                + quotedDatabaseName + "\" FROM public")) {
            revokeStmt.execute();
        }

        // DROP DATABASE fails while other sessions are connected, so every backend on the target
        // database is ended first.
        try (PreparedStatement terminateStmt = connection.prepareStatement("SELECT pg_terminate_backend"
                + "(pg_stat_activity.pid) FROM pg_stat_activity WHERE pg_stat_activity.datname = ?")) {
            terminateStmt.setString(1, databaseName);
            terminateStmt.execute();
        }

        try (PreparedStatement dropStmt = connection.prepareStatement("DROP DATABASE IF EXISTS "
                + "\"" + quotedDatabaseName + "\"")) {
            dropStmt.execute();
        }

        // The temporary database takes the original name, so later connections to that name reach
        // the imported data.
        try (PreparedStatement renameStmt = connection.prepareStatement("ALTER DATABASE "
                + "\"" + tempDatabaseName + "\"" + " RENAME TO \"" + quotedDatabaseName + "\"")) {
            renameStmt.execute();
        }
    }

    @Override
    public void cleanupImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        // Run after an import whether or not it was committed; IF EXISTS makes it a no-op once
        // commitImportDatabase has renamed the database away.
        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS \""
                + tempDatabaseName + "\"")) {
            stmt.execute();
        }
    }

    // ---------------------------  Private Methods ----------------------------

    @SuppressWarnings("squid:S134")
    private void generateCreateAllTables(Connection connection, String folderPath) throws SQLException, IOException {
        // Table names come from getTables with a "%" pattern and type TABLE, so views and
        // sequences are left out.
        List<String> tables = new ArrayList<>();

        DatabaseMetaData md = connection.getMetaData();
        try( ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String tableName : tables) {
            // Each table contributes a DROP line and a CREATE line, so the script can be replayed
            // over a database that already has these tables.
            sb.append(generateCreateTable(connection, tableName));
        }

        File file = new File(folderPath, CREATE_TABLES_FILE);
        // Written as UTF-8 in one call; the file is overwritten if it exists.
        FileUtils.writeStringToFile(file, sb.toString(), StandardCharsets.UTF_8);

    }

    @SuppressWarnings({"squid:S134", "Java8MapApi"})
    private void generatePrimaryKeys(Connection connection, String folderPath) throws SQLException, IOException {
        // Grouped as table name, then constraint name, then column list, so a composite key yields
        // one statement with all its columns.
        Map<String, Map<String, List<String>>> primaryKeys = new HashMap<>();

        DatabaseMetaData md = connection.getMetaData();
        try(ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String tableName = rs.getString("TABLE_NAME");
                try(ResultSet primaryKeyRs = md.getPrimaryKeys(catalog, schema, tableName)) {
                    while (primaryKeyRs.next()) {
                        String colName = primaryKeyRs.getString("COLUMN_NAME");
                        String constraintName = primaryKeyRs.getString("PK_NAME");
                        // Creates the per-table map on the first key column seen for that table.
                        Map<String, List<String>> constraintMap = primaryKeys.get(tableName);
                        if (constraintMap == null) {
                            constraintMap = new HashMap<>();
                            primaryKeys.put(tableName, constraintMap);
                        }
                        // Columns are appended in the order the driver returns them, which becomes
                        // the column order in the generated PRIMARY KEY clause.
                        List<String> columns = constraintMap.get(constraintName);
                        if (columns == null) {
                            columns = new ArrayList<>();
                            constraintMap.put(constraintName, columns);
                        }
                        columns.add(colName);
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        // HashMap iteration, so the order of statements in the file is not fixed; each statement
        // stands alone, so order does not matter on replay.
        for (String tableName : primaryKeys.keySet()) {
            Map<String, List<String>> constraints = primaryKeys.get(tableName);
            for (String constraintName : constraints.keySet()) {
                List<String> columns = constraints.get(constraintName);
                int columnCount = columns.size();
                // A table "orders" with key "orders_pkey" on column id yields ALTER TABLE orders
                // ADD CONSTRAINT orders_pkey PRIMARY KEY ( id );
                sb.append("ALTER TABLE ")
                    .append(tableName)
                    .append(" ADD CONSTRAINT ")
                    .append(constraintName)
                    .append(" PRIMARY KEY ( ");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }
                sb.append(" );");
                sb.append(LINE_SEPARATOR);
            }
        }

        File file = new File(folderPath, CREATE_PRIMARY_KEYS_FILE);
        try(BufferedWriter wr = new BufferedWriter(new FileWriter(file))) {
            wr.write(sb.toString());
        }
    }

    @SuppressWarnings({"squid:S134","Java8MapApi"})
    private void generateForeignKeys(Connection connection, String folderPath) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();

        DatabaseMetaData md = connection.getMetaData();
        try(ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String tableName = rs.getString("TABLE_NAME");
                // getImportedKeys columns: 3 is the referenced table, 4 the referenced column, 8
                // the referencing column and 12 FK_NAME. Rows sharing an FK_NAME are joined into
                // one ALTER statement.
                Map<String, List<String>> fkColumnsByKey = new LinkedHashMap<>();
                // Referenced columns and referenced table are kept in parallel maps under the same
                // key so the two column lists line up position by position.
                Map<String, List<String>> pkColumnsByKey = new HashMap<>();
                Map<String, String> fkTablesByKey = new HashMap<>();
                try(ResultSet foreingKeyRs = md.getImportedKeys(catalog, schema, tableName)) {
                    while (foreingKeyRs.next()) {
                        String fkTableName = foreingKeyRs.getString(3);
                        String pkColumnName = foreingKeyRs.getString(4);
                        String fkColumnName = foreingKeyRs.getString(8);
                        String keyName = foreingKeyRs.getString(12);
                        // The first row of each key also records the referenced table; later rows
                        // of the same key only append columns.
                        if (!fkColumnsByKey.containsKey(keyName)) {
                            fkColumnsByKey.put(keyName, new ArrayList<>());
                            pkColumnsByKey.put(keyName, new ArrayList<>());
                            fkTablesByKey.put(keyName, fkTableName);
                        }
                        fkColumnsByKey.get(keyName).add(fkColumnName);
                        pkColumnsByKey.get(keyName).add(pkColumnName);
                    }
                }
                // LinkedHashMap keeps keys in the order the driver returned them within each
                // table.
                for (String keyName : fkColumnsByKey.keySet()) {
                    String foreignKeyName = keyName;
                    // A name over 63 characters becomes "FK_" plus 32 hex digits of a random UUID,
                    // 35 characters in all, so the same long key gets a different name on each
                    // export.
                    if (foreignKeyName.length() > CONSTRAINT_NAME_MAX_LENGTH) {
                        String uuidString = UUID.randomUUID().toString().replaceAll("-", "");
                        foreignKeyName = "FK_" + uuidString;
                    }
                    // For a key on order_id referencing customers.id this yields ALTER TABLE
                    // orders ADD CONSTRAINT fk_name FOREIGN KEY ( order_id ) REFERENCES customers
                    // ( id );
                    sb.append("ALTER TABLE ")
                            .append(tableName)
                            .append(" ADD CONSTRAINT ")
                            .append(foreignKeyName)
                            .append(" FOREIGN KEY ( ")
                            .append(String.join(", ", fkColumnsByKey.get(keyName)))
                            .append(" ) REFERENCES ")
                            .append(fkTablesByKey.get(keyName))
                            .append(" ( ")
                            .append(String.join(", ", pkColumnsByKey.get(keyName)))
                            .append(" );");
                    sb.append(LINE_SEPARATOR);
                }
            }
        }

        File file = new File(folderPath, CREATE_FOREIGN_KEYS_FILE);
        try(BufferedWriter wr = new BufferedWriter(new FileWriter(file))) {
            wr.write(sb.toString());
        }
    }

    @SuppressWarnings({"squid:S134","squid:S3776","Java8MapApi"})
    private void generateIndexes(Connection connection, String folderPath) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();
        // Same table-to-index-to-columns grouping as generatePrimaryKeys; uniqueness is kept
        // separately, keyed as table name plus "_" plus index name.
        Map<String, Map<String, List<String>>> indexKeys = new HashMap<>();
        Map<String, Boolean> uniqueIndexMap = new HashMap<>();

        DatabaseMetaData md = connection.getMetaData();
        try(ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String tableName = rs.getString("TABLE_NAME");
                // unique=false asks for all indexes, not only unique ones; approximate=false asks
                // for exact statistics.
                try(ResultSet indexRs = md.getIndexInfo(catalog, schema, tableName, false, false)) {
                    while (indexRs.next()) {
                        // getIndexInfo columns: 9 is COLUMN_NAME, 6 INDEX_NAME and 4 NON_UNIQUE,
                        // which the next lines invert into a uniqueness flag.
                        String column = indexRs.getString(9);
                        String indexName = indexRs.getString(6);
                        Boolean unique = !indexRs.getBoolean(4);
                        uniqueIndexMap.put(tableName + "_" + indexName, unique);
                        // Indexes ending in "_pkey" back primary keys, which the primary key
                        // script already recreates, so they are not written again.
                        if (indexName.endsWith("_pkey")) {
                            continue;
                        }
                        Map<String, List<String>> constraintMap = indexKeys.get(tableName);
                        if (constraintMap == null) {
                            constraintMap = new HashMap<>();
                            indexKeys.put(tableName, constraintMap);
                        }
                        List<String> columns = constraintMap.get(indexName);
                        if (columns == null) {
                            columns = new ArrayList<>();
                            constraintMap.put(indexName, columns);
                        }
                        columns.add(column);
                    }
                }
            }
        }

        for (String tableName : indexKeys.keySet()) {
            Map<String, List<String>> indexes = indexKeys.get(tableName);
            for (String indexName : indexes.keySet()) {
                List<String> columns = indexes.get(indexName);
                int columnCount = columns.size();
                // The lookup key was stored for every index row before the "_pkey" skip, so every
                // index reaching this loop has an entry.
                boolean unique = uniqueIndexMap.get(tableName + "_" + indexName);
                // IF NOT EXISTS lets the script run even when an index of that name was already
                // created, for instance by a constraint.
                sb.append("CREATE ")
                        .append(unique ? "UNIQUE " : "")
                        .append("INDEX IF NOT EXISTS ")
                        .append(indexName)
                        .append(" ON ")
                        .append(tableName)
                        .append(" ( ");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }
                sb.append(" );");
                sb.append(LINE_SEPARATOR);
            }
        }

        File file = new File(folderPath, CREATE_INDEXES_FILE);
        try(BufferedWriter wr = new BufferedWriter(new FileWriter(file))) {
            wr.write(sb.toString());
        }
    }

    @SuppressWarnings("squid:S134")
    private void generateSequences(Connection connection, String folderPath) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();

        try(Statement stmt = connection.createStatement()) {
            // relkind 'S' selects sequences; names starting with "pg_" are left out.
            try(ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind"
                    + " = 'S' AND c.relname NOT LIKE 'pg_%'")) {
                while (rs.next()) {
                    String sequenceName = rs.getString(1);
                    try(PreparedStatement sequenceStmt = connection.prepareStatement("SELECT last_value FROM "
                            + sequenceName)) {
                        try(ResultSet sequenceRs = sequenceStmt.executeQuery()) {
                            if (sequenceRs.next()) {
                                // Read as int, so the restart value in the script is last_value
                                // plus one; a sequence at 41 is written as RESTART WITH 42.
                                int currentValue = sequenceRs.getInt(1);
                                StringBuilder createSequenceSql =
                                        new StringBuilder().append("CREATE SEQUENCE IF NOT EXISTS ").append(sequenceName);
                                createSequenceSql.append(" ;");
                                sb.append(createSequenceSql.toString());
                                sb.append(LINE_SEPARATOR);

                                StringBuilder alterSequenceSql =
                                        new StringBuilder().append("ALTER SEQUENCE ").append(sequenceName);
                                // RESTART sets the next value handed out, so numbering continues
                                // after the last exported value instead of reusing it.
                                alterSequenceSql.append(" RESTART WITH ").append(currentValue + 1);
                                alterSequenceSql.append(" ;");
                                sb.append(alterSequenceSql.toString());
                                sb.append(LINE_SEPARATOR);
                            }
                        }
                    }
                }
            }
        }

        File file = new File(folderPath, CREATE_SEQUENCES_FILE);
        try(BufferedWriter wr = new BufferedWriter(new FileWriter(file))) {
            wr.write(sb.toString());
        }
    }

    @SuppressWarnings("squid:S134")
    private void exportAllTablesData(Connection connection, String folderPath) throws SQLException, IOException {
        List<String> tables = new ArrayList<>();

        DatabaseMetaData md = connection.getMetaData();
        try(ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        for (String tableName : tables) {
            // COPY is only available through the driver's own connection type, so the pooled or
            // wrapped connection is unwrapped for each table.
            BaseConnection unwrappedConnection = connection.unwrap(BaseConnection.class);
            CopyManager copyManager = new CopyManager(unwrappedConnection);
            // File and COPY target both use the lowercased name, matching how unquoted identifiers
            // fold in PostgreSQL and how importAllTablesData looks the files up.
            File file = new File(folderPath, tableName.toLowerCase() + ".csv");
            try(FileWriter wr = new FileWriter(file, StandardCharsets.UTF_8)) {
                try(BufferedWriter bwr = new BufferedWriter(wr)) {
                    // CSV with a header row and comma delimiter; importAllTablesData reads with
                    // the same options, so the two must change together.
                    copyManager.copyOut("COPY " + tableName.toLowerCase()
                            + " TO STDOUT WITH CSV HEADER DELIMITER ',';", bwr);
                }
            }
        }
    }

    private void createTables(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_TABLES_FILE);
        runSqlScript(connection, file);
    }

    private void createPrimaryKeys(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_PRIMARY_KEYS_FILE);
        runSqlScript(connection, file);
    }

    private void createForeignKeys(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_FOREIGN_KEYS_FILE);
        runSqlScript(connection, file);
    }

    private void createIndexes(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_INDEXES_FILE);
        runSqlScript(connection, file);
    }

    private void createSequences(Connection connection, String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_SEQUENCES_FILE);
        runSqlScript(connection, file);
    }

    /**
     * Runs each line of the file as one statement, which only works because the generators put
     * every statement on a single line.
     */
    private void runSqlScript(Connection connection, File file) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            try(BufferedReader br = new BufferedReader(new FileReader(file))) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    // A failing line stops the script at that point; statements already run are
                    // not undone here.
                    stmt.execute(sCurrentLine);
                }
            } catch (IOException ioException) {
                // File errors are rethrown as SQLException so callers only handle one exception
                // type.
                throw new SQLException(ioException);
            }
        }
    }

    @SuppressWarnings("squid:S134")
    private void importAllTablesData(Connection connection, String folderPath) throws SQLException {
        // Table names are read from the target connection after createTables ran, so every table
        // in the script must have a matching CSV file.
        List<String> tables = new ArrayList<>();

        DatabaseMetaData md = connection.getMetaData();
        try(ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        for (String tableName : tables) {
            BaseConnection unwrappedConnection = connection.unwrap(BaseConnection.class);
            CopyManager copyManager = new CopyManager(unwrappedConnection);
            File file = new File(folderPath, tableName.toLowerCase() + ".csv");
            try (FileReader fileReader = new FileReader(file, StandardCharsets.UTF_8)) {
                // Options match the export: comma delimiter, CSV format and a header row that COPY
                // skips.
                copyManager.copyIn("COPY " + tableName.toLowerCase()
                        + " FROM STDIN DELIMITER ',' CSV HEADER ;", fileReader);
            } catch (Exception exception) {
                throw new SQLException(exception);
            }
        }
    }

    private StringBuilder generateCreateTable(Connection connection, String tableName) throws SQLException {
        // LIMIT 1 only serves to obtain result set metadata; the column descriptions are available
        // even when the table has no rows.
        try(PreparedStatement stmt = connection.prepareStatement("SELECT * FROM " + tableName + " LIMIT 1")) {
            try(ResultSet rs = stmt.executeQuery()) {

                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                StringBuilder sb = new StringBuilder();
                // CASCADE also drops constraints in other tables that reference this one, so
                // tables can be recreated in any order.
                sb.append("DROP TABLE IF EXISTS ").append(tableName).append(" CASCADE;");
                sb.append(LINE_SEPARATOR);

                if (columnCount > 0) {
                    // The CREATE statement uses the table name reported by the metadata of the
                    // first column.
                    sb.append("CREATE TABLE ").append(rsmd.getTableName(1)).append(" ( ");
                }

                for (int i = 1; i <= columnCount; i++) {
                    if (i > 1) {
                        sb.append(", ");
                    }
                    String columnName = rsmd.getColumnLabel(i);
                    String columnTypeName = rsmd.getColumnTypeName(i);
                    int columnType = rsmd.getColumnType(i);
                    int precision = rsmd.getPrecision(i);
                    int scale = rsmd.getScale(i);
                    int nullable = rsmd.isNullable(i);
                    boolean autoIncrement = rsmd.isAutoIncrement(i);

                    // Map large character and binary types to their PostgreSQL equivalents
                    if (Types.CLOB == columnType || (Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE)) {
                        columnTypeName = "text";
                    } else if (Types.VARBINARY == columnType) {
                        columnTypeName = "bytea";
                    }

                    // Auto-increment overrides any mapped type; bigserial creates its own sequence
                    // and implies NOT NULL.
                    if (autoIncrement) {
                        columnTypeName = "bigserial";
                    }

                    sb.append(columnName).append(" ").append(columnTypeName);
                    // A length or precision is written only for types that take one; integers,
                    // booleans, dates, times, timestamps, doubles, binaries and the types mapped
                    // to text are written bare.
                    if (precision != 0 && columnType != Types.BIGINT && columnType != Types.INTEGER && columnType != Types.BOOLEAN
                            && columnType != Types.BIT && columnType != Types.CLOB
                            && !(Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE) && columnType != Types.VARBINARY
                            && columnType != Types.BINARY && columnType != Types.DATE && columnType != Types.TIME
                            && columnType != Types.TIMESTAMP && columnType != Types.DOUBLE) {
                        // A varchar of precision 255 becomes varchar(255); numeric with precision
                        // 10 and scale 2 becomes numeric(10,2), and with scale 0 numeric(10).
                        sb.append("(").append(precision);
                        if ((columnType == Types.NUMERIC || columnType == Types.DECIMAL) && scale > 0) {
                            sb.append(",").append(scale);
                        }
                        sb.append(")");
                    }

                    // NOT NULL is added only for columns reported as columnNoNulls; nullable and
                    // unknown columns get no constraint.
                    if (!autoIncrement) {
                        if (nullable == ResultSetMetaData.columnNoNulls) {
                            sb.append(" NOT NULL");
                        }
                    }
                }

                // Closes the column list and ends the statement on its own line.
                sb.append(");");
                sb.append(LINE_SEPARATOR);

                return sb;
            }
        }
    }

    @SuppressWarnings("squid:S134")
    private void removeExistingTables(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // The filters leave out system catalog tables starting with "pg_" and "sql_".
            try(ResultSet rs = stmt.executeQuery("SELECT tablename FROM pg_tables WHERE tablename NOT LIKE "
                    + "'pg_%' AND tablename NOT LIKE 'sql_%'")) {
                while (rs.next()) {
                    String tableName = rs.getString(1);
                    // CASCADE removes foreign keys in other tables that point here, so tables can
                    // be dropped in any order.
                    try (PreparedStatement dropStmt = connection.prepareStatement("DROP TABLE " + tableName + " CASCADE")) {
                        dropStmt.execute();
                    }
                }
            }
        }
    }

    @SuppressWarnings("squid:S134")
    private void removeExistingSequences(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // Same sequence query as generateSequences, so every sequence the export would write
            // is dropped here.
            try (ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind"
                    + " = 'S' AND c.relname NOT LIKE 'pg_%'")) {
                while (rs.next()) {
                    String sequenceName = rs.getString(1);
                    try (PreparedStatement dropStmt = connection.prepareStatement("DROP SEQUENCE " + sequenceName)) {
                        dropStmt.execute();
                    }
                }
            }
        }
    }

    @SuppressWarnings("squid:S134")
    private void removeExistingIndexes(Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // relkind 'i' selects indexes; names containing "_pkey" are left out because they
            // belong to primary key constraints.
            try(ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind"
                            + " = 'i' AND c.relname NOT LIKE '%_pkey%' AND c.relname NOT LIKE 'pg_%'")) {
                while (rs.next()) {
                    String indexName = rs.getString(1);
                    try(PreparedStatement dropStmt = connection.prepareStatement("DROP INDEX " + indexName)) {
                        dropStmt.execute();
                    }
                }
            }
        }
    }

    private int getVersion(String versionString) {
        // Compiled on each call; find() takes the first match, and a string with no digits after a
        // non-digit returns 0.
        Pattern pattern = Pattern.compile(PostgresqlServiceIntegration.VERSION_REGEX);
        Matcher matcher = pattern.matcher(versionString);

        if (matcher.find()) {
            String version = matcher.group(1);
            return Integer.parseInt(version);
        }
        return 0;
    }

    @Override
    public void saveDatabaseSettings(String jdbcUrl, String databasePath, String user, String password) throws ExternalDatabaseServiceException {
        try {
            // The driver and dialect are fixed here; only URL, path and credentials come from the
            // caller.
            databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(
                "org.postgresql.Driver",
                "org.hibernate.dialect.PostgreSQL82Dialect",
                jdbcUrl,
                databasePath,
                user,
                password));
        }
        catch(Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    @Override
    public SwitchDatabaseState getSwitchDatabaseState() {
        // The three switching and migration operations all reject the call with an unchecked
        // exception.
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException  {
        throw new RuntimeException("Not supported!");
    }

    @Override
    public void switchSessionFactory() {

        ((HibernateTransactionManager)transactionManager).setSessionFactory(postgreSQLSessionFactory);
        ((DynamicSessionFactory) sessionFactory).setTargetSessionFactory(postgreSQLSessionFactory);
    }

    /**
     * Decodes percent escapes and turns "+" into a space; on failure it reports through the
     * alerter and returns an empty string.
     */
    private String decodeValue(String value)  {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        }
        catch(UnsupportedEncodingException e) {
            alerter.error(e);
        }
        return "";
    }
}
