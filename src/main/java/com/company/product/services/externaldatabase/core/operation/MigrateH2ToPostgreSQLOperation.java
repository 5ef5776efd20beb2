/*
 * Copies an embedded H2 database into PostgreSQL, along with each tenant's database in multitenant
 * mode, and then switches the application over to it. run marks the shared switch state as a
 * running migration under LOCK and queues a background task that later calls runMigrateDatabase.
 * That method stops activity, takes a self-backup, disables tenants and saves the target settings.
 * For each source it then runs the same steps in a fixed order: tables with data, primary keys,
 * foreign keys, indexes, sequences. Table data travels through CSV files exported by H2 and loaded
 * with PostgreSQL COPY, and on failure the old settings and tenant states are restored.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFailedEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFinishedEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.stereotype.Component;

/**
 * LOCK, stateHolder, alerter and the services used below are not declared in this class, so they
 * are inherited through AbstractExternalDatabaseOperation.
 */
@Component
public class MigrateH2ToPostgreSQLOperation extends AbstractExternalDatabaseOperation {

    /**
     * A column reported as VARCHAR wider than this many characters is created as TEXT, and the
     * same bound keeps the length suffix off it.
     */
    private static final int MAX_VARCHAR_SIZE = 10485760;
    /**
     * Milliseconds to wait after the master tenant is re-enabled and before the second self-backup
     * runs.
     */
    private static final int SELF_BACKUP_AFTER_TENANT_ENABLED_DELAY = 10000;
    /**
     * Suffix of the dump files, so each table is written to externaldbdump/<lowercased table
     * name>.csv.
     */
    private static final String CSV_FILE_EXTENSION = ".csv";
    /**
     * Tables, parent tables of foreign keys and sequences whose lowercased name contains this text
     * are left out of every migration step.
     */
    private static final String SKIP_ENTITY_INCLUDES = "_copy_";

    /**
     * Only starts the work: the state is checked and set to RUNNING synchronously, and the
     * migration runs later on the task executor. Errors in the migration itself therefore reach
     * callers through the shared state, not as exceptions from this method.
     */
    public void run(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
        // Check and set happen under LOCK, so two concurrent calls cannot both see a non-running
        // state and start two migrations.
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            // A state object must already exist; this operation only updates it and never creates
            // one.
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.no.state"));
            }
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.running"));
            }
            // A fresh listener spanning 0 to 100 replaces any listener left from an earlier run,
            // and the failure reason of a previous attempt is cleared.
            ProgressListener progressListener = ProgressListener.create(0, 100, null);
            state.setType(SwitchDatabaseState.TYPE.MIGRATE)
                    .setState(SwitchDatabaseState.STATE.RUNNING)
                    .setFailureReason(null)
                    .setProgressListener(progressListener);
        }

        // The task runs under the master system account, and its factory argument is not used.
        taskExecutorService.queue(Lang.get("services.externaldatabase.migrate.task.name"),
                BasicAccountInfo.createMasterSystem(),
                (factory) -> {
                    // The state is read again under LOCK because the task runs on another thread.
                    // The listener is handed to the request, so runMigrateDatabase reports
                    // progress without touching the shared state.
                    synchronized (LOCK) {
                        SwitchDatabaseState state = stateHolder.get();
                        state.getProgressListener().report(5);
                        request.setProgressListener(state.getProgressListener());
                    }
                    try {
                        // Waits 15 seconds before starting; an interruption only cuts the wait
                        // short, and the migration still runs.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    runMigrateDatabase(request);
                }
        );
    }

    /**
     * Carries out the migration and, in its finally block, writes SUCCEEDED or FAILED into the
     * shared state depending on whether failureReason was set. Exceptions do not leave this
     * method: they are logged, turned into a failure reason and raised as an alarm event.
     */
    private void runMigrateDatabase(MigrateDatabaseRequest request) {
        // Stays null on success, and the finally block relies on it to pick the final state.
        String failureReason = null;
        boolean isSelfBackupSucceeded;
        try {
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.externaldatabase.migrate.start", MultitenancyInfoService.getTenantIdentifier());
            // In single-tenant mode progress goes 30, then 35, then 45 to 85 in steps of 10 after
            // each migration step, then 90 and 100. In multitenant mode the steps after 35 are
            // replaced by 38 and by per-tenant values from 40.
            request.getProgressListener().report(30);

            boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            // All activities must be stopped and a self-backup taken before anything changes.
            // Failing either one throws before tenants are disabled, so the inner rollback does
            // not run for these paths.
            boolean isStoppedAll = stopAllActivities();
            if (!isStoppedAll) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.cannot.stop.all.activities"));
            }
            isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
            if (!isSelfBackupSucceeded) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.selfbackup.failed.before"));
            }

            // url points at the target database named in the request, and the master source
            // configuration is read for id "0".
            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);

            // Two tenant sets are captured before tenants are disabled: all tenants, which are
            // migrated one by one, and the enabled ones, which are the only tenants re-enabled
            // afterwards on both success and failure.
            Set<String> tids = multitenancyInfoService.getTenants().keySet();
            Set<String> enabledTenantIds = multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet();
            List<String> enabledTenantIdsConverted = new ArrayList<>(enabledTenantIds);

            // Disables tenants with failOnError true, so a failure here aborts before any setting
            // changes. This call sits outside the inner try, so that try's catch does not run for
            // it.
            SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
                    .setEnable(false)
                    .setFailOnError(true)
                    .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            multitenancyService.setEnabledState(setEnabledRequest);
            try {

                // From here on, any exception goes through the inner catch, which restores the
                // settings in dc and re-enables the master and the previously enabled tenants
                // before rethrowing.
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                // The integration is looked up by the requested database type. It saves the target
                // connection settings now and switches the session factory at the end.
                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());

                request.getProgressListener().report(35);

                // Removes leftover CSV files from an earlier run before new dumps are written; the
                // folder is cleared again once all data is loaded.
                clearDumpFolder();

                // Both connections are closed at the end of this block, before the tenant loop
                // opens its own pairs.
                try (Connection sourceConnection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword());
                     Connection targetConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
                    migrateTables(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(45);
                    }
                    // Primary keys are added after the data load and before foreign keys, because
                    // PostgreSQL only accepts a foreign key whose referenced columns are covered
                    // by a primary key or unique constraint.
                    migratePrimaryKeys(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(55);
                    }
                    migrateForeignKeys(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(65);
                    }
                    migrateIndexes(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(75);
                    }
                    migrateSequences(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(85);
                    } else {
                        request.getProgressListener().report(38);
                    }
                }

                if (multitenancyModeEnabled) {
                    // Spreads per-tenant progress over 40 to 90. The jump is the range divided by
                    // the tenant count, with zero tenants treated as one; when there are more
                    // tenants than the range, it becomes count / range + 1. With 5 tenants the
                    // jump is 10, giving reports of 40, 50, 60, 70 and 80 before the final 90.
                    // With 60 tenants the jump is 60 / 50 + 1 = 2.
                    int start = 40;
                    int stop = 90;
                    int range = stop - start;
                    int tenantNumber = tids.size();
                    int jump = range / (tenantNumber == 0 ? 1 : tenantNumber);
                    if (tenantNumber > range) {
                        jump = tenantNumber / range + 1;
                    }
                    // Writes the master's source configuration back as the database settings
                    // before the tenant loop, replacing the target settings saved above; they are
                    // saved again after the loop.
                    databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(dc.getDriverClass(), dc.getDialect(), dc.getUrl(), dc.getDatabasePath(), dc.getUser(), dc.getPassword()));
                    for (String tid : tids) {
                        alerter.l7info("services.externaldatabase.migrate.start", tid);
                        DatabaseConfiguration dcTenant = databaseManagementService.getConfigurationFor(tid, false);

                        // Each tenant gets its own target database: the requested name, an
                        // underscore, then the tenant id with hyphens turned into underscores. The
                        // name prod with tenant a-b gives prod_a_b.
                        String tenantDatabaseName = request.getDatabaseName() + "_" + tid.replaceAll("-", "_");
                        String urlTenant = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), tenantDatabaseName);
                        try (
                                Connection sourceConnection = DriverManager.getConnection(dcTenant.getUrl(), dcTenant.getUser(), dcTenant.getPassword());
                                Connection targetConnection = DriverManager.getConnection(urlTenant, request.getUsername(), request.getPassword())) {
                            // Runs the same step order as for the master database, against this
                            // tenant's own source and target.
                            migrateTables(sourceConnection, targetConnection);
                            migratePrimaryKeys(sourceConnection, targetConnection);
                            migrateForeignKeys(sourceConnection, targetConnection);
                            migrateIndexes(sourceConnection, targetConnection);
                            migrateSequences(sourceConnection, targetConnection);
                        }
                        // Progress is reported after the tenant finishes, so the first tenant
                        // reports 40.
                        request.getProgressListener().report(start);
                        start += jump;
                    }
                    // Saves again the target settings that the overwrite before the loop replaced.
                    integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                }

                request.getProgressListener().report(90);

                clearDumpFolder();

                // Called only once every database has been copied and the dump folder cleared.
                integration.switchSessionFactory();

                // The master tenant comes back first, and the method waits
                // SELF_BACKUP_AFTER_TENANT_ENABLED_DELAY before the second self-backup. That
                // backup runs only in single-tenant mode, and its failure goes through the inner
                // catch, which restores the old settings.
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                Thread.sleep(SELF_BACKUP_AFTER_TENANT_ENABLED_DELAY);
                if (!multitenancyModeEnabled) {
                    isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
                    if (!isSelfBackupSucceeded) {
                        throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.selfbackup.failed.after"));
                    }
                }
                // Re-enables only the tenants that were enabled before the migration, with
                // failOnError false, and then starts those enabled local tenants that are not yet
                // running.
                setEnabledRequest = new SetEnabledStateRequest()
                        .setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIdsConverted)
                        .setFailOnError(false);
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            } catch (Exception e) {
                // On the rollback path the old settings in dc are restored, and the master tenant
                // and previously enabled tenants come back. The original exception is then
                // rethrown to the outer catch, so it is still recorded as the failure.
                restoreDatabaseSettings(dc);
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                setEnabledRequest = new SetEnabledStateRequest()
                        .setEnable(true)
                        .setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH)
                        .setTargetTenantUuids(enabledTenantIdsConverted)
                        .setFailOnError(false);
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                throw e;
            }

            // Logs the elapsed time in whole seconds since startTime.
            alerter.l7info("services.externaldatabase.migrate.done", MultitenancyInfoService.getTenantIdentifier(), Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            request.getProgressListener().report(100);

            alerter.eventInfo(EventConstants.SOURCE.EXTERNAL_DATABASE,
                    new DatabaseMigrateFinishedEvent(multitenancyInfoService.getTenantInfo().getName()));

        } catch (Exception e) {
            // Every failure ends here, whether it comes from the checks before the tenant switch
            // or after the rollback: its description becomes failureReason and an alarm event is
            // raised.
            alerter.error(e);
            failureReason = Utils.getDescription(e);
            alerter.alarmError(EventConstants.SOURCE.EXTERNAL_DATABASE,
                    new DatabaseMigrateFailedEvent(failureReason));
        } finally {
            // Runs on success and failure alike, so the state leaves RUNNING whichever way the try
            // ends.
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                state.setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED)
                        .setFailureReason(failureReason);
            }
        }
    }

    /**
     * Lists every base table in the source through JDBC metadata, taking the name from column 3,
     * and copies each one that does not match SKIP_ENTITY_INCLUDES. The names are collected first,
     * so the metadata result set is closed before any table is copied.
     */
    private void migrateTables(Connection sourceConnection, Connection targetConnection) throws SQLException, IOException {

        List<String> tables = new ArrayList<>();

        DatabaseMetaData md = sourceConnection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        for (String tableName : tables) {
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            migrateTable(sourceConnection, targetConnection, tableName);
        }
    }

    /**
     * Recreates one table in the target and copies its rows: H2 CSVWRITE exports a CSV file, which
     * PostgreSQL COPY then loads. Column names come from the source result set metadata and are
     * written in the same order into both the export select and the COPY column list, so the CSV
     * columns line up with the target columns.
     */
    private void migrateTable(Connection sourceConnection, Connection targetConnection, String tableName) throws SQLException, IOException {

        //create table
        createTable(sourceConnection, targetConnection, tableName);

        StringBuilder importColumns = new StringBuilder();
        StringBuilder exportColumns = new StringBuilder();
        // The dump folder is relative to the working directory. The path embedded in the CSVWRITE
        // SQL uses forward slashes, while the file is read back through the platform path.
        String path = "externaldbdump";
        String folderPath = (new File(path)).getAbsolutePath() + File.separator;
        final String exportFolderPath = folderPath.replaceAll("\\\\", "/");
        //export file
        try (Statement stmt = sourceConnection.createStatement()) {

            // Only the column metadata of this query is used, and JDBC provides it even when the
            // table is empty.
            String sql = "SELECT * FROM " + tableName + " LIMIT 1";
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            // Builds the table and column list for COPY, so a table USERS with ID and NAME yields
            // USERS ( ID, NAME ).
            importColumns.append(tableName).append(" ( ");
            for (int i = 1; i <= columnCount; i++) {
                if (i > 1) {
                    importColumns.append(", ");
                    exportColumns.append(", ");
                }
                String columnName = rsmd.getColumnLabel(i);
                int columnType = rsmd.getColumnType(i);
                importColumns.append(columnName);
                // The quotes around the prefix are doubled because the select text sits inside a
                // single-quoted string of the CSVWRITE call.
                if (Types.VARBINARY == columnType || Types.BLOB == columnType) {
                    // binary values are exported with a \x prefix so they can be read as bytea
                    exportColumns.append("(case when ").append(columnName).append(" is null then null else concat(''\\x'',").append(columnName).append(")  end) as ").append(columnName);
                } else {
                    exportColumns.append(columnName);
                }

            }
            importColumns.append(" ) ");
            // Writes the select result as UTF-8 CSV with a header row, so a table USERS lands in
            // externaldbdump/users.csv.
            String exportTable = "CALL CSVWRITE('" + exportFolderPath + tableName.toLowerCase() + CSV_FILE_EXTENSION + "', 'select " + exportColumns + " from " + tableName + "', 'charset=UTF-8')";
            stmt.executeUpdate(exportTable);
        }

        //import file
        CopyManager copyManager = new CopyManager((BaseConnection) targetConnection);
        // The cast to BaseConnection requires the target connection to come from the PostgreSQL
        // JDBC driver; any other connection fails here with ClassCastException. HEADER makes COPY
        // skip the header row that CSVWRITE wrote.
        try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(folderPath + tableName.toLowerCase() + CSV_FILE_EXTENSION), StandardCharsets.UTF_8)) {
            copyManager.copyIn("COPY " + importColumns + " FROM STDIN DELIMITER ',' CSV HEADER ;", fileReader);
        }
    }

    /**
     * Drops and recreates one table in the target, translating H2 column types to PostgreSQL ones.
     * If a source sequence is tied to a column of the table, a sequence named table_column_seq is
     * created first, restarted past the column's current maximum and used as that column's
     * default.
     */
    private void createTable(Connection sourceConnection, Connection targetConnection, String tableName)
            throws SQLException {

        String serialColumn = null;
        String serialSequence = null;
        int serialCurrent = 1;

        PreparedStatement preparedStmt;
        try (Statement stmt = sourceConnection.createStatement()) {
            // Only the first matching row is used, so at most one sequence-backed column per table
            // is carried over. For table ORDERS and column ID the sequence becomes orders_id_seq.
            try (ResultSet rs = stmt.executeQuery("SELECT b.COLUMN_NAME, b.SEQUENCE_NAME, a.CURRENT_VALUE FROM INFORMATION_SCHEMA.SEQUENCES a, INFORMATION_SCHEMA.COLUMNS b where " +
                    "a.sequence_name = b.sequence_name AND b.TABLE_NAME = '" + tableName + "'")) {
                if (rs.next()) {
                    serialColumn = rs.getString(1);
                    serialSequence = tableName.toLowerCase() + "_" + serialColumn.toLowerCase() + "_seq";
                }
            }
        }

        if (serialColumn != null) {
            try (Statement maxStmt = sourceConnection.createStatement()) {
                try (ResultSet maxRs = maxStmt.executeQuery("SELECT MAX(" + serialColumn + ") FROM " + tableName)) {
                    if (maxRs.next()) {
                        // Restarts past the highest existing value, so a maximum of 99 gives 100.
                        // For an empty table MAX is SQL NULL, getInt returns 0 and the sequence
                        // starts at 1.
                        serialCurrent = maxRs.getInt(1) + 1;
                    }
                }
            }
        }

        // Reads column metadata from a single-row query, and the table name used in CREATE TABLE
        // comes from that metadata.
        String sql = "SELECT TOP 1 * FROM " + tableName;
        preparedStmt = sourceConnection.prepareStatement(sql);
        ResultSet rs = preparedStmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();

        StringBuilder sb = new StringBuilder();
        if (columnCount > 0) {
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

            // CLOB and over-wide VARCHAR become TEXT, binary types become BYTEA and DOUBLE becomes
            // DOUBLE PRECISION; every other type keeps the name H2 reports.
            if (Types.CLOB == columnType ||
                    (Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE)) {
                columnTypeName = "TEXT";
            } else if (Types.VARBINARY == columnType || Types.BLOB == columnType) {
                columnTypeName = "BYTEA";
            } else if (Types.DOUBLE == columnType) {
                columnTypeName = "DOUBLE PRECISION";
            }

            sb.append(columnName).append(" ").append(columnTypeName);
            // A length suffix is added only for types that take one. Types renamed above and
            // integer, boolean, date and real types get none, while DECIMAL and NUMERIC get their
            // precision and scale. For example, VARCHAR with precision 255 becomes
            // VARCHAR(255), while BIGINT stays bare.
            if (precision != 0 && (Types.DECIMAL == columnType || Types.NUMERIC == columnType)) {
                sb.append("(").append(precision).append(", ").append(rsmd.getScale(i)).append(")");
            } else if (precision != 0 &&
                    columnType != Types.BIGINT && columnType != Types.INTEGER && columnType != Types.BOOLEAN &&
                    columnType != Types.SMALLINT && columnType != Types.REAL && columnType != Types.DATE &&
                    columnType != Types.CLOB && columnType != Types.DOUBLE &&
                    (Types.VARCHAR != columnType || precision <= MAX_VARCHAR_SIZE) &&
                    columnType != Types.VARBINARY && columnType != Types.BLOB
            ) {
                sb.append("(").append(precision).append(")");
            }

            // The match ignores case. serialColumn is null when no sequence was found, and
            // equalsIgnoreCase returns false for null, so no default is added then.
            if (columnName.equalsIgnoreCase(serialColumn)) {
                sb.append(" DEFAULT nextval('").append(serialSequence).append("')");
            }
        }
        sb.append(" ) ;");

        // The sequence is dropped and recreated before the table because the new table's column
        // default names it in nextval; creating the table first would fail on the missing
        // sequence.
        if (serialSequence != null) {
            StringBuilder dropSequenceSql = new StringBuilder();
            dropSequenceSql.append("DROP SEQUENCE IF EXISTS ").append(serialSequence).append(" CASCADE ;");
            alerter.info(dropSequenceSql.toString());
            preparedStmt = targetConnection.prepareStatement(dropSequenceSql.toString());
            preparedStmt.executeUpdate();

            StringBuilder createSequenceSql = new StringBuilder();
            createSequenceSql.append("CREATE SEQUENCE ").append(serialSequence).append(" ;");
            alerter.info(createSequenceSql.toString());
            preparedStmt = targetConnection.prepareStatement(createSequenceSql.toString());
            preparedStmt.executeUpdate();

            StringBuilder alterSequenceSql = new StringBuilder();
            alterSequenceSql.append("ALTER SEQUENCE ").append(serialSequence).append(" RESTART WITH ").append(serialCurrent).append(" ;");
            alerter.info(alterSequenceSql.toString());
            preparedStmt = targetConnection.prepareStatement(alterSequenceSql.toString());
            preparedStmt.executeUpdate();
        }

        // CASCADE also removes target objects that depend on the old table, such as foreign keys
        // from other tables. Foreign keys for all tables are added afterwards by
        // migrateForeignKeys.
        StringBuilder dropTableSql = new StringBuilder();
        dropTableSql.append("DROP TABLE IF EXISTS ").append(tableName).append(" CASCADE ;");
        alerter.info(dropTableSql.toString());
        preparedStmt = targetConnection.prepareStatement(dropTableSql.toString());
        preparedStmt.executeUpdate();

        alerter.info(sb.toString());
        preparedStmt = targetConnection.prepareStatement(sb.toString());
        preparedStmt.executeUpdate();

    }

    /**
     * Collects primary key columns from JDBC metadata (column 4 is the column name, column 6 the
     * key name), grouped by table and then by key name, and adds each key with one ALTER TABLE.
     * Columns are listed in the order the metadata rows arrive. A key PK_ITEMS on ID and TYPE of
     * ITEMS gives ALTER TABLE ITEMS ADD CONSTRAINT PK_ITEMS PRIMARY KEY ( ID, TYPE ) ;.
     */
    private void migratePrimaryKeys(Connection sourceConnection, Connection targetConnection) throws SQLException {
        Map<String, Map<String, List<String>>> primaryKeys = new HashMap<>();

        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"});
        while (rs.next()) {
            String tableName = rs.getString(3);
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            try (ResultSet pkRs = md.getPrimaryKeys(null, null, tableName)) {
                while (pkRs.next()) {
                    String columnName = pkRs.getString(4);
                    String constraintName = pkRs.getString(6);
                    Map<String, List<String>> constraintMap = primaryKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                    List<String> columns = constraintMap.computeIfAbsent(constraintName, k -> new ArrayList<>());
                    columns.add(columnName);
                }
            }
        }

        for (String tableName : primaryKeys.keySet()) {
            Map<String, List<String>> constraints = primaryKeys.get(tableName);
            for (String constraintName : constraints.keySet()) {
                List<String> columns = constraints.get(constraintName);
                int columnCount = columns.size();
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append(constraintName).append(" PRIMARY KEY ( ");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }
                sb.append(" ) ;");
                alerter.info(sb.toString());
                PreparedStatement stmt = targetConnection.prepareStatement(sb.toString());
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Adds the foreign keys of each source table to the target, one ALTER TABLE per key. Keys
     * whose parent table matches SKIP_ENTITY_INCLUDES are left out, since that table is never
     * created in the target.
     */
    private void migrateForeignKeys(Connection sourceConnection, Connection targetConnection) throws SQLException {
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"});
        while (rs.next()) {
            String name = rs.getString(3);
            if (name.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            // Columns 3, 4, 7, 8 and 12 are the parent table, parent column, child table, child
            // column and key name. Rows are grouped by key name into one constraint, with the
            // columns in key order.
            Map<String, String> parentTables = new HashMap<>();
            Map<String, String> childTables = new HashMap<>();
            Map<String, List<String>> parentColumns = new HashMap<>();
            Map<String, List<String>> childColumns = new HashMap<>();
            try (ResultSet fkRs = md.getImportedKeys(null, null, name)) {
                while (fkRs.next()) {
                    String parentTableName = fkRs.getString(3);
                    if (parentTableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                        continue;
                    }
                    String keyName = fkRs.getString(12);
                    parentTables.put(keyName, parentTableName);
                    childTables.put(keyName, fkRs.getString(7));
                    parentColumns.computeIfAbsent(keyName, k -> new ArrayList<>()).add(fkRs.getString(4));
                    childColumns.computeIfAbsent(keyName, k -> new ArrayList<>()).add(fkRs.getString(8));
                }
            }
            for (String keyName : parentTables.keySet()) {
                String constraintName = keyName;
                StringBuilder sb = new StringBuilder();
                // PostgreSQL identifiers are limited to 63 characters, so a longer key name is
                // replaced by FK_ plus the 32 hex digits of a random UUID, 35 characters in all.
                // Such a name differs on every run.
                if (constraintName.length() > 63) {
                    constraintName = "FK_" + UUID.randomUUID().toString().replaceAll("-", "");
                }
                // A key FK_ORDER_USER from ORDERS.USER_ID to USERS.ID gives ALTER TABLE ORDERS ADD
                // CONSTRAINT FK_ORDER_USER FOREIGN KEY ( USER_ID ) REFERENCES USERS ( ID ) ;.
                sb.append("ALTER TABLE ").append(childTables.get(keyName)).append(" ADD CONSTRAINT ").append(constraintName).append(" FOREIGN KEY ( ");
                sb.append(String.join(", ", childColumns.get(keyName))).append(" ) REFERENCES ").append(parentTables.get(keyName)).append(" ( ").append(String.join(", ", parentColumns.get(keyName))).append(" ) ;");
                alerter.info(sb.toString());
                PreparedStatement stmt = targetConnection.prepareStatement(sb.toString());
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Recreates secondary indexes from metadata rows: column 4 gives uniqueness, column 6 the
     * index name and column 9 the column. Rows are grouped by table and index name, and each index
     * becomes one CREATE INDEX or CREATE UNIQUE INDEX in the target.
     */
    private void migrateIndexes(Connection sourceConnection, Connection targetConnection) throws SQLException {
        Map<String, Map<String, List<String>>> indexKeys = new HashMap<>();
        Map<String, Boolean> uniqueIndexMap = new HashMap<>();

        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"});
        while (rs.next()) {
            String tableName = rs.getString(3);
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            try (ResultSet indexRs = md.getIndexInfo(null, null, tableName, false, false)) {
                while (indexRs.next()) {
                    String column = indexRs.getString(9);
                    String indexName = indexRs.getString(6);
                    // JDBC column 4 is NON_UNIQUE, so it is negated to get a unique flag.
                    Boolean unique = !indexRs.getBoolean(4);
                    // Keyed by table and index name, so index IDX_EMAIL on USERS is stored under
                    // USERS_IDX_EMAIL. It is stored before the skip below, and every row of one
                    // index writes the same key.
                    uniqueIndexMap.put(tableName + "_" + indexName, unique);
                    // Indexes whose names start with FK or PRIMARY_KEY are not recreated here;
                    // primary keys and foreign keys are added by their own steps.
                    if (indexName.startsWith("FK") || indexName.startsWith("PRIMARY_KEY")) {
                        continue;
                    }
                    Map<String, List<String>> constraintMap = indexKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                    List<String> columns = constraintMap.computeIfAbsent(indexName, k -> new ArrayList<>());
                    columns.add(column);
                }
            }
        }

        for (String tableName : indexKeys.keySet()) {
            Map<String, List<String>> indexes = indexKeys.get(tableName);
            for (String indexName : indexes.keySet()) {
                List<String> columns = indexes.get(indexName);
                int columnCount = columns.size();
                // Every index in indexKeys had its flag put into uniqueIndexMap in the same loop,
                // so this lookup finds a value.
                boolean unique = uniqueIndexMap.get(tableName + "_" + indexName);
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE ").append(unique ? "UNIQUE INDEX " : "INDEX ").append(indexName).append(" ON ").append(tableName).append(" ( ");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }
                sb.append(" ) ;");
                alerter.info(sb.toString());
                PreparedStatement stmt = targetConnection.prepareStatement(sb.toString());
                stmt.executeUpdate();
            }
        }
    }

    /**
     * Copies the source sequences that information_schema marks as not generated, dropping and
     * recreating each one in the target at the next value it would hand out.
     */
    private void migrateSequences(Connection sourceConnection, Connection targetConnection) throws SQLException {

        try (Statement stmt = sourceConnection.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT sequence_name, current_value, increment FROM information_schema.sequences WHERE is_generated = false")) {
            while (rs.next()) {
                String sequenceName = rs.getString(1);
                // The restart value is one increment past the current value: current 41 with
                // increment 1 gives 42, so the target sequence does not repeat a value already
                // used.
                int currentValue = rs.getInt(2) + rs.getInt(3);

                if (sequenceName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                    continue;
                }

                StringBuilder dropSequenceSql = new StringBuilder();
                dropSequenceSql.append("DROP SEQUENCE IF EXISTS ").append(sequenceName).append(" CASCADE ;");

                // One statement runs drop, create and restart in that order, and CASCADE also
                // removes target objects that depend on an existing sequence of the same name.
                try (Statement updateStmt = targetConnection.createStatement()) {
                    alerter.info(dropSequenceSql.toString());
                    updateStmt.executeUpdate(dropSequenceSql.toString());

                    StringBuilder createSequenceSql = new StringBuilder();
                    createSequenceSql.append("CREATE SEQUENCE ").append(sequenceName).append(" ;");
                    alerter.info(createSequenceSql.toString());
                    updateStmt.executeUpdate(createSequenceSql.toString());

                    StringBuilder alterSequenceSql = new StringBuilder();
                    alterSequenceSql.append("ALTER SEQUENCE ").append(sequenceName).append(" RESTART WITH ").append(currentValue).append(" ;");
                    alerter.info(alterSequenceSql.toString());
                    updateStmt.executeUpdate(alterSequenceSql.toString());
                }
            }
        }
    }

}
