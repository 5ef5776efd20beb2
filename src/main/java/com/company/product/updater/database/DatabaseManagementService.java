/*
 * Reaches each tenant's database over JDBC and does the updater's database work. It builds
 * DatabaseConfiguration objects from the stored settings and opens a new connection per call,
 * running work through runCustomUpdate, which commits and wraps failures in
 * DatabaseManagementServiceException. Built on it are the emptiness, liveness and compatibility
 * checks, creation of a missing tenant database followed by the Liquibase change logs, property
 * writes, and timed H2 backups with pruning. The only state is the settings service; without it
 * every settings read throws IllegalStateException.
 */
package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.CreateDatabaseRequest;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.RunPeriodicDatabaseBackupRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.encryption.EncryptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.format.DateTimeFormat;
import org.springframework.stereotype.Service;

/**
 * The product's databases, reached over JDBC with the settings of the userdata configuration
 * (database.url, database.path, database.driverclass, database.dialect, database.usr,
 * database.pass): it checks them, creates them, brings their schema up to date with the Liquibase
 * change logs of the class path, and backs them up. The master tenant ("0") uses the configured
 * database; another tenant an embedded database beside it, or a database named after it on the
 * same server.
 */
@Service
public class DatabaseManagementService {

    /**
     * For steps that need no database.
     */
    public static final DatabaseManagementService EMPTY = new DatabaseManagementService(null);

    /**
     * The free space a new embedded database needs.
     */
    public static final long MIN_FREE_SPACE_FOR_DATABASE = 500L * 1024 * 1024;

    /**
     * Pruning matches backup files by this prefix and suffix, so other files in the backup folder
     * are never removed.
     */
    private static final String BACKUP_PREFIX = "database-backup-";
    private static final String BACKUP_SUFFIX = ".zip";

    /**
     * Runs on an open connection.
     */
    @FunctionalInterface
    public interface ConnectionClosure {
        /**
         * Any exception thrown here ends runCustomUpdate before the commit and comes out as a
         * DatabaseManagementServiceException.
         */
        void execute(Connection connection) throws Exception;
    }

    private final UserdataSettingsService userdataSettingsService;

    public DatabaseManagementService(@N UserdataSettingsService userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }

    private String setting(String key) {
        // EMPTY has no settings service, so any settings read through it fails here with a clear
        // message.
        if (userdataSettingsService == null) {
            throw new IllegalStateException("no database settings");
        }
        return userdataSettingsService.getValue(key);
    }

    public String getDatabaseUrl() {
        return setting("database.url");
    }

    public String getDatabasePath() {
        return setting("database.path");
    }

    public String getDatabaseDialect() {
        return setting("database.dialect");
    }

    /**
     * The password the sensitive database values are encrypted with: the Base64 setting
     * database.encryption.key, decoded.
     */
    public String getDatabaseEncryptionKey() {
        String key = setting("database.encryption.key");
        // The setting holds Base64 text; its decoded bytes are read as UTF-8 to give the password,
        // and a missing setting gives null.
        return key == null ? null : new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
    }

    public void overwriteDatabaseDialect(String dialect) throws IOException {
        // The writes have no guard like setting, so they need a settings service and must not be
        // called on EMPTY.
        userdataSettingsService.addSetting("database.dialect", dialect);
    }

    public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        try {
            // All six keys are always written, and each null value is stored as an empty string in
            // place of the old value.
            userdataSettingsService.addSetting("database.driverclass", nullToEmpty(request.getDriverClass()));
            userdataSettingsService.addSetting("database.dialect", nullToEmpty(request.getDialect()));
            userdataSettingsService.addSetting("database.url", nullToEmpty(request.getUrl()));
            userdataSettingsService.addSetting("database.path", nullToEmpty(request.getDatabasePath()));
            userdataSettingsService.addSetting("database.usr", nullToEmpty(request.getUser()));
            userdataSettingsService.addSetting("database.pass", nullToEmpty(request.getPassword()));
        } catch (IOException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    // configurations

    /**
     * The configuration of a tenant, from the master database's settings; without them (no
     * userdata settings) it throws IllegalStateException.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster) {
        // Reads the six settings afresh on each call and hands them to the overload below.
        return getConfigurationFor(tid, isMaster, getDatabaseUrl(), getDatabasePath(), setting("database.driverclass"),
                getDatabaseDialect(), setting("database.usr"), setting("database.pass"));
    }

    /**
     * The configuration of a tenant, from the master database's settings.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean isMaster, String url, @N String databasePath, String driverClass,
                                                     String dialect, String user, String password) {
        if (isMaster) {
            return new DatabaseConfiguration(tid, true, url, databasePath, driverClass, dialect, user, password);
        }
        if (DatabaseConfiguration.isEmbedded(tid, false, databasePath)) {
            File master = new File(databasePath);
            // An embedded tenant's database sits in a folder named after the tid, beside the
            // master's folder: master path data/product with tid t1 gives data/t1/product.
            String tenantPath = new File(new File(master.getParentFile(), tid), master.getName()).getPath();
            return new DatabaseConfiguration(tid, false, url, tenantPath, driverClass, dialect, user, password);
        }
        DatabaseConfiguration masterConfiguration = new DatabaseConfiguration(tid, true, url, null, driverClass, dialect, user, password);
        String name = masterConfiguration.getDatabaseName();
        // A server tenant gets the master database name, an underscore, and the tid in lower case
        // with every character other than a-z, 0-9 and _ turned into _. So product with tid Ten-1
        // gives product_ten_1. Without a database name in the URL, the master URL is used
        // unchanged.
        String tenantUrl = name == null ? url : replaceDatabaseName(url, name, name + "_" + tid.toLowerCase().replaceAll("[^a-z0-9_]", "_"));
        return new DatabaseConfiguration(tid, false, tenantUrl, null, driverClass, dialect, user, password);
    }

    private static String replaceDatabaseName(String url, String name, String newName) {
        int start = url.indexOf("//");
        int slash = url.indexOf('/', start + 2);
        int end = slash + 1 + name.length();
        return url.substring(0, slash + 1) + newName + url.substring(end);
    }

    // connections

    private static Connection connect(DatabaseConfiguration dc) throws SQLException, DatabaseManagementServiceException {
        try {
            // Loading the named class lets the driver register with DriverManager; with no driver
            // class, the URL must match a driver already registered.
            if (dc.getDriverClass() != null && !dc.getDriverClass().isEmpty()) {
                Class.forName(dc.getDriverClass());
            }
        } catch (ClassNotFoundException e) {
            throw new DatabaseManagementServiceException("no JDBC driver " + dc.getDriverClass(), e);
        }
        return DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
    }

    /**
     * Runs the closure on a connection of the database, then commits.
     *
     * @param databaseName another database of the same server, null for the configured one
     * @param hibernateConfigPath the configuration the updater's sessions use (unused: the
     *                            connection is made from the database configuration)
     */
    public void runCustomUpdate(DatabaseConfiguration dc, @N String databaseName, String hibernateConfigPath, ConnectionClosure closure)
            throws DatabaseManagementServiceException {
        DatabaseConfiguration target = dc;
        // Only a server database with a database name in its URL is redirected; for an embedded
        // one, databaseName is ignored and the configured database is used.
        if (databaseName != null && dc.getDatabaseName() != null && !dc.isEmbedded()) {
            target = new DatabaseConfiguration(dc.getTid(), dc.isMaster(), replaceDatabaseName(dc.getUrl(), dc.getDatabaseName(), databaseName),
                    null, dc.getDriverClass(), dc.getDialect(), dc.getUser(), dc.getPassword());
        }
        try (Connection connection = connect(target)) {
            closure.execute(connection);
            // Commits only when auto-commit is off; a closure that turns auto-commit on, as
            // createDatabase does, has already committed each statement.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }
        } catch (DatabaseManagementServiceException e) {
            // Service exceptions from connect or the closure pass through as they are so they are
            // not wrapped twice; every other exception, SQLException included, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    public boolean checkDatabaseConnection(DatabaseConfiguration dc, String hibernateConfigPath, int timeoutSeconds) {
        // The login timeout is global to DriverManager, so it also applies to connections opened
        // later by other callers.
        DriverManager.setLoginTimeout(timeoutSeconds);
        try (Connection connection = connect(dc)) {
            // Any failure, from a missing driver to a refused login, gives false instead of an
            // exception.
            return connection.isValid(timeoutSeconds);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the query (that looks for a table of the schema) finds nothing.
     */
    public boolean checkDatabaseEmpty(Connection connection, String checkTableQuery) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(checkTableQuery)) {
            // Only whether a first row exists counts, not what it holds.
            return !rs.next();
        }
    }

    // compatibility

    /**
     * True when no other product uses the database: it is empty, or the product that uses it has
     * not marked it alive for the given seconds.
     */
    public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String hibernateConfigPath, String aliveQuery, String checkTableQuery,
                                          int aliveSeconds) throws DatabaseManagementServiceException {
        try (Connection connection = connect(dc)) {
            return checkDatabaseBeingUsed(connection, aliveQuery, checkTableQuery, aliveSeconds);
        } catch (SQLException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    public boolean checkDatabaseBeingUsed(Connection connection, String aliveQuery, String checkTableQuery, int aliveSeconds)
            throws SQLException {
        if (checkDatabaseEmpty(connection, checkTableQuery)) {
            return true;
        }
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(aliveQuery)) {
            // Column 1 must be the current time and column 2 the stored alive mark, both in the
            // unit of aliveSeconds; no row, or no mark, counts as unused.
            if (!rs.next() || rs.getString(2) == null) {
                return true;
            }
            long now = rs.getLong(1);
            long alive = Long.parseLong(rs.getString(2).trim());
            // With now 1000, alive 950 and aliveSeconds 60, the difference of 50 is below 60, so
            // the result is false and the database is still in use; at now 1010 the difference
            // reaches 60 and the result is true.
            return now - alive >= aliveSeconds;
        } catch (NumberFormatException e) {
            // An alive mark that is not a whole number also counts as unused.
            return true;
        }
    }

    public boolean checkCompatibleDatabase(DatabaseConfiguration dc, String hibernateConfigPath, String version, boolean multitenancy,
                                           String versionQuery, String multitenancyQuery, String checkTableQuery, String encryptionKey,
                                           String encryptionTestQuery) throws DatabaseManagementServiceException {
        try (Connection connection = connect(dc)) {
            return checkCompatibleDatabase(connection, version, multitenancy, versionQuery, multitenancyQuery, checkTableQuery,
                    encryptionKey, encryptionTestQuery).isCompatible();
        } catch (SQLException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * A database is compatible when it is empty, or when it was made by this or an earlier version
     * in the same tenancy mode and its test value opens with the encryption key.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabase(Connection connection, String version, boolean multitenancy,
                                                                   String versionQuery, String multitenancyQuery, String checkTableQuery,
                                                                   String encryptionKey, String encryptionTestQuery) throws SQLException {
        // The response starts as SAME and only the failing branches change that state; the version
        // is cleared on every return except the too-new one.
        CheckCompatibleDatabaseResponse response = new CheckCompatibleDatabaseResponse().setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SAME);
        if (checkDatabaseEmpty(connection, checkTableQuery)) {
            return response.setCompatible(true);
        }
        // queryValue turns a failing query into null, so a missing table or column skips its check
        // instead of failing the whole call.
        String storedVersion = queryValue(connection, versionQuery);
        String storedMultitenancy = queryValue(connection, multitenancyQuery);
        String testValue = queryValue(connection, encryptionTestQuery);
        response.setVersion(storedVersion);
        // Only a stored version newer than this product's is refused: stored 2.10 against 2.9
        // compares 10 with 9 and gives NONE.
        if (storedVersion != null && compareVersions(storedVersion, version) > 0) {
            return response.setCompatible(false).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE);
        }
        if (storedMultitenancy != null) {
            // Anything but true, ignoring case, parses as false, meaning single tenancy; stored
            // true with multitenancy off gives MULTI_TO_SINGLE.
            boolean storedMt = Boolean.parseBoolean(storedMultitenancy.trim());
            if (storedMt != multitenancy) {
                return response.setVersion(null).setCompatible(false).setState(storedMt
                        ? CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE
                        : CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI);
            }
        }
        // The key is tested only when both a test value and a key exist; a failed decryption
        // returns compatible false with invalidKey set.
        if (testValue != null && encryptionKey != null && !canDecrypt(testValue, encryptionKey)) {
            return response.setVersion(null).setCompatible(false).setInvalidKey(true);
        }
        return response.setVersion(null).setCompatible(true);
    }

    private static boolean canDecrypt(String testValue, String password) {
        try {
            // The test value is stored as Base64; any exception from decrypting counts as a wrong
            // key.
            EncryptionUtils.decrypt(Base64.decodeBase64(testValue), PlatformConstants.DATABASE_ENCRYPTION_SALT,
                    "PBCQohuQJA076Ddo992UnhNDE-GGL-SY", password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String queryValue(Connection connection, String query) {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            // Reads only the first column of the first row; no row, or an SQL error, gives null.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        // Versions are compared part by part, with a missing part counting as 0, so 1.2 equals
        // 1.2.0 and 1.10 is newer than 1.9.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0;
            long q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        // At most 18 leading digits are taken so the value fits in a long; 3-SNAPSHOT gives 3, and
        // a part without leading digits gives 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * Writes the values of the properties with the update template (MessageFormat: {0} the name,
     * {1} the value); the name and the value are bound as parameters.
     */
    public void saveProductConfiguration(DatabaseConfiguration dc, String hibernateConfigPath, String updateTemplate,
                                         Map<String, String> properties) throws DatabaseManagementServiceException {
        // Both placeholders become ?, and valueFirst records their order in the template so the
        // value and the name bind to the right parameter: for update t set v = {1} where k = {0},
        // the value binds to 1 and the name to 2.
        String sql = MessageFormat.format(updateTemplate, "?", "?");
        boolean valueFirst = updateTemplate.indexOf("{1}") < updateTemplate.indexOf("{0}");
        runCustomUpdate(dc, null, hibernateConfigPath, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // Each entry runs one update on the same statement. An exception stops the loop,
                // and rows already sent stay written when the connection is in auto-commit mode,
                // which is how JDBC connections start.
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    statement.setString(valueFirst ? 1 : 2, entry.getValue());
                    statement.setString(valueFirst ? 2 : 1, entry.getKey());
                    statement.executeUpdate();
                }
            }
        });
    }

    // schema

    /**
     * Brings the schema of the database up to date: an empty database first gets the initial
     * change log.
     */
    public void runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
        runCustomUpdate(request.getDc(), null, request.getConfigPath(), connection -> {
            // Emptiness must be checked before any change log runs, because after the initial log
            // the database no longer looks empty.
            boolean empty = checkDatabaseEmpty(connection, request.getEmptyCheckQuery());
            if (empty && request.getInitialDbSchemaPath() != null) {
                runChangelog(connection, request.getInitialDbSchemaPath());
            }
            // The main change log always runs; Liquibase applies only the change sets it has not
            // yet recorded, so a repeat run leaves an up-to-date schema unchanged.
            runChangelog(connection, request.getChangelogDbSchemaPath());
        });
    }

    static void runChangelog(Connection connection, String changelogPath) throws Exception {
        // Liquibase picks its database implementation from the live connection, and the change log
        // is loaded from the class path.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        Liquibase liquibase = new Liquibase(changelogPath, new ClassLoaderResourceAccessor(), database);
        liquibase.update(new Contexts(), new LabelExpression());
    }

    /**
     * Creates the database of a tenant when it is missing, then brings its schema up to date.
     */
    public void createDatabase(CreateDatabaseRequest request) throws DatabaseManagementServiceException {
        // A null isMaster means a tenant database, not the master.
        boolean master = request.getIsMaster() != null && request.getIsMaster();
        DatabaseConfiguration dc = getConfigurationFor(request.getTid(), master);
        if (dc.isEmbedded()) {
            File file = dc.getH2DatabaseFile();
            File dir = file.getParentFile();
            // The folder of the database file is created first so that its usable space can be
            // measured.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new DatabaseManagementServiceException("cannot create the folder " + dir);
            }
            // The space check applies only when the .h2.db file is missing, so an existing
            // database never fails it; 500 MiB must be free.
            if (!file.exists() && dir.getUsableSpace() < MIN_FREE_SPACE_FOR_DATABASE) {
                throw new DatabaseNotEnoughFreeSpace("not enough free space for the database of tenant " + request.getTid(),
                        MIN_FREE_SPACE_FOR_DATABASE);
            }
        } else if (dc.getDatabaseName() != null) {
            // A new server database is created through the master tenant's connection, because the
            // tenant's own database may not exist yet to connect to.
            DatabaseConfiguration master0 = getConfigurationFor("0", true);
            String name = dc.getDatabaseName();
            runCustomUpdate(master0, null, request.getDbConfigPath(), connection -> {
                // Auto-commit is needed because PostgreSQL does not run create database inside a
                // transaction block.
                connection.setAutoCommit(true);
                boolean exists;
                try (PreparedStatement statement = connection.prepareStatement("select 1 from pg_database where datname = ?")) {
                    statement.setString(1, name);
                    try (ResultSet rs = statement.executeQuery()) {
                        exists = rs.next();
                    }
                }
                if (!exists) {
                    // The name is quoted straight into the statement, so it may hold only letters,
                    // digits and underscores; names that getConfigurationFor builds from such a
                    // master name pass this check.
                    if (!name.matches("[A-Za-z0-9_]+")) {
                        throw new DatabaseManagementServiceException("invalid database name " + name);
                    }
                    try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate("create database \"" + name + "\"");
                    }
                }
            });
        }
        // Runs for every tenant, new or existing, so a database that already exists is still
        // brought up to date.
        runLiquibaseScripts(new RunScriptsRequest()
                .setDc(dc)
                .setConfigPath(request.getDbConfigPath())
                .setEmptyCheckQuery(request.getDbEmptyCheckQuery())
                .setCurrentBuild(request.getCurrentBuild())
                .setInitialDbSchemaPath(request.getDbInitialSchemaPath())
                .setChangelogDbSchemaPath(request.getDbChangelogSchemaPath()));
    }

    // backup

    /**
     * Backs the embedded master database up to a ZIP file in the folder, named after the time,
     * and removes the oldest backups beyond the count. Another database is not backed up here.
     */
    public void runDatabaseBackupOnSchedule(RunPeriodicDatabaseBackupRequest request) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = getConfigurationFor(request.getMasterTenantUuid(), true);
        if (!dc.isEmbedded()) {
            return;
        }
        File dir = new File(request.getTargetDir());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DatabaseManagementServiceException("cannot create the folder " + dir.getAbsolutePath());
        }
        // Every field of the time is zero-padded and runs from year down to second, so the names
        // sort in time order as text; the pruning below relies on this.
        File target = new File(dir, BACKUP_PREFIX + DateTimeFormat.forPattern("yyyyMMdd-HHmmss").print(request.getTimestamp()) + BACKUP_SUFFIX);
        // With noOverwrite set, an existing backup from the same second is kept and no backup is
        // run.
        if (target.exists() && request.isNoOverwrite()) {
            return;
        }
        runCustomUpdate(dc, null, null, connection -> {
            // BACKUP TO is an H2 statement that writes the open database into a ZIP file; the path
            // is bound as a parameter.
            try (PreparedStatement statement = connection.prepareStatement("BACKUP TO ?")) {
                statement.setString(1, target.getAbsolutePath());
                statement.execute();
            }
        });
        File[] backups = dir.listFiles((d, name) -> name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_SUFFIX));
        // Pruning happens only with a positive count; with 0 or less, every backup is kept.
        if (backups != null && request.getMaxBackupCount() > 0 && backups.length > request.getMaxBackupCount()) {
            List<File> sorted = new ArrayList<>(Arrays.asList(backups));
            sorted.sort(Comparator.comparing(File::getName));
            // The oldest names sort first, so deleting the first size minus count files leaves the
            // newest: 7 backups with a count of 5 delete the two oldest.
            for (int i = 0; i < sorted.size() - request.getMaxBackupCount(); i++) {
                if (!sorted.get(i).delete()) {
                    throw new DatabaseManagementServiceException("cannot remove the old backup " + sorted.get(i).getAbsolutePath());
                }
            }
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
