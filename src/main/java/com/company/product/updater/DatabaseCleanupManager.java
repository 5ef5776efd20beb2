/*
 * Compacts an embedded H2 database for one tenant when its file is larger than 2 GiB, and recovers
 * from an earlier compaction that did not finish. run dumps the database to an SQL script, shuts
 * it down, moves the file aside as a backup, and replays the script into a fresh connection at the
 * original URL. The backup and dump paths are both built from the database file's absolute path,
 * so every step and any later recovery find the same files. A static, process-wide flag records
 * whether any cleanup has failed, and static accessors expose it.
 */
package com.company.product.updater;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.h2.tools.RunScript;
import org.h2.tools.Script;

public class DatabaseCleanupManager {
	/**
	 * 2 * 1024^3 = 2147483648 bytes, so a file of exactly 2 GiB is still skipped.
	 */
	private static final long DATABASE_CLEANUP_SIZE = 2L * 1024 * 1024 * 1024;
	private static final String DATABASE_DUMPING_SQL_FILE = "(cleanup.dump.sql)";
	private static final String BACKUP_FILE_EXTENSION = "(cleanup.backup)";

	/**
	 * Volatile because it is read through a static accessor that may run on another thread; no
	 * code here sets it back to false.
	 */
	private static volatile boolean isCleanupDatabaseFailed = false;

	private final DatabaseManagementService databaseManagementService;
	private final SimpleLogger logger;

	public DatabaseCleanupManager(DatabaseManagementService databaseManagementService, SimpleLogger logger) {
		this.databaseManagementService = databaseManagementService;
		this.logger = logger;
	}

	public void run(String tid) throws DatabaseManagementServiceException {
		DatabaseConfiguration configuration = databaseManagementService.getConfigurationFor(tid,
				MultitenancyInfoService.isMasterTenant(tid));
		// Databases that are not embedded are left untouched.
		if (!configuration.isEmbedded()) {
			return;
		}

		boolean shouldRestore = false;
		boolean keepBackup = false;
		File file = configuration.getH2DatabaseFile();
		String filePath = file.getAbsolutePath();
		String backupFilePath = buildBackupFilePath(configuration);
		String sqlDumpFilePath = buildSqlDumpFilePath(configuration);
		long totalSize = file.length();

		// restore the database in case that the file was left in inconsistent state
		restoreDatabaseFromBackup(configuration);
		// If the restore could not move the backup back, the backup still exists, and this flag
		// stops the finally block from deleting the only good copy.
		keepBackup = new File(backupFilePath).exists();

		if (totalSize <= DATABASE_CLEANUP_SIZE) {
			logMessage("updater.cleanup.db.skipped", RenderingUtils.prettyBytes(DATABASE_CLEANUP_SIZE), tid);
			return;
		}

		try {
			logMessage("updater.cleanup.db.start",
					tid,
					RenderingUtils.prettyBytes(totalSize),
					filePath,
					backupFilePath,
					sqlDumpFilePath);

			logMessage("updater.cleanup.db.dump");
			try (Connection connection = DriverManager.getConnection(
					configuration.getUrl(),
					configuration.getUser(),
					configuration.getPassword())) {
				Script.process(connection, sqlDumpFilePath, "", "");
			}

			// SHUTDOWN closes the database so that its file is no longer in use and can be moved.
			logMessage("updater.cleanup.db.close");
			try (Connection connection = DriverManager.getConnection(
					configuration.getUrl(),
					configuration.getUser(),
					configuration.getPassword())) {
				Statement statement = connection.createStatement();
				statement.execute("SHUTDOWN");
			}

			logMessage("updater.cleanup.db.move");
			FileUtils.moveFile(new File(filePath), new File(backupFilePath));
			// From this point on, the original file exists only as the backup, so a failure must
			// move it back.
			shouldRestore = true;

			logMessage("updater.cleanup.db.import");
			// The database file at this URL has just been moved away, so the dump is replayed into
			// a newly opened database at the original path.
			try (Connection connection = DriverManager.getConnection(
					configuration.getUrl(),
					configuration.getUser(),
					configuration.getPassword())) {
				try (FileReader fileReader = new FileReader(sqlDumpFilePath)) {
					RunScript.execute(connection, fileReader);
				}
			}

		} catch (Exception e) {
			logMessage("updater.cleanup.db.failed");
			// Set before rethrowing so that callers can still see the failure after the exception
			// has been handled.
			isCleanupDatabaseFailed = true;
			if (shouldRestore) {
				restoreDatabaseFromBackup(configuration);
				keepBackup = new File(backupFilePath).exists();
			}
			logMessage("updater.cleanup.db.recovery");
			throw new DatabaseManagementServiceException(e);
		} finally {
			// Runs after success, failure or the early skip. The dump is always removed, and on
			// success the backup is deleted because keepBackup stays false.
			logMessage("updater.cleanup.db.done", tid);
			FileUtils.deleteQuietly(new File(sqlDumpFilePath));
			if (!keepBackup) {
				FileUtils.deleteQuietly(new File(backupFilePath));
			}
		}
	}

	public static boolean isCleanupDatabaseFailed() {
		return isCleanupDatabaseFailed;
	}

	private void logMessage(String key, Object... arguments) {
		logger.log(Lang.get(key, arguments));
	}

	/**
	 * Deletes the current file and moves the backup over it. An IOException is only printed, so
	 * callers check whether the backup still exists to learn whether the restore worked.
	 */
	private void restoreDatabaseFromBackup(DatabaseConfiguration configuration) {
		File file = configuration.getH2DatabaseFile();
		String filePath = file.getAbsolutePath();
		File backupFile = new File(buildBackupFilePath(configuration));
		if (backupFile.exists()) {
			try {
				FileUtils.deleteQuietly(new File(filePath));
				FileUtils.moveFile(backupFile, new File(filePath));
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}

	/**
	 * For example, /data/db.mv.db becomes /data/db.mv.db(cleanup.backup).
	 */
	private String buildBackupFilePath(DatabaseConfiguration configuration) {
		File file = configuration.getH2DatabaseFile();
		String filePath = file.getAbsolutePath();
		return filePath + BACKUP_FILE_EXTENSION;
	}

	private String buildSqlDumpFilePath(DatabaseConfiguration configuration) {
		File file = configuration.getH2DatabaseFile();
		String filePath = file.getAbsolutePath();
		return filePath + DATABASE_DUMPING_SQL_FILE;
	}
}
