/*
 * Fills in the product-specific hooks of the generic updater: start-up information, connection and
 * in-use checks, version compatibility, saving version settings, database cleanup and a dialect
 * correction. Every master-tenant operation uses tenant id "0" and the same updater Hibernate
 * config through the shared databaseManagementService. For embedded or multitenant setups, the
 * in-use and compatibility checks return true without querying. Cleanup is handed to a
 * DatabaseCleanupManager, whose static failure flag is exposed here.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import java.io.File;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ProductUpdater extends AbstractProductUpdater {
	/**
	 * Field initializers run after the super constructor returns, so databaseManagementService is
	 * already set here; this::log adapts the inherited log method to the logger interface.
	 */
	private final DatabaseCleanupManager databaseCleanupManager  = new DatabaseCleanupManager(databaseManagementService, this::log);

	public ProductUpdater() {
		super(new DatabaseManagementService(new UserdataSettingsServiceImpl()));
	}

	@Override
	public void checkAndUpdate() {
		// mkdir creates only the last directory and reports failure, such as an existing
		// directory, by returning false, which is ignored here.
		new File("userdata/temp").mkdir();
		super.checkAndUpdate();
	}

	protected boolean isMasterTenant(String tid) {
		return MultitenancyInfoService.isMasterTenant(tid);
	}

	protected UpdaterInitialInfo getInitialInfo() {
		// Tenant "0" matches createForMasterTenant. The query finds the EVENTS table in either
		// letter case, so it works with H2's upper-case names and PostgreSQL's lower-case ones.
		return new UpdaterInitialInfo(VersionService.getProductVersion(), MultitenancyInfoService.isMultitenancyModeEnabled(), "0",
				"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
				"config/updater.hibernate.cfg.xml",
				"database-migration/db-initial-3.0.0.xml", "database-migration/db-changelog-master.xml");
	}

	protected void setProductUpdated(boolean updated, String previousVersion) {
		VersionService.setProductUpdated(updated, previousVersion);
	}

	protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
		return databaseManagementService.checkDatabaseConnection(createForMasterTenant(), "config/updater.hibernate.cfg.xml", 60);
	}

	protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
		boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		DatabaseConfiguration configuration = createForMasterTenant();
		// This condition reduces to "multitenancy enabled or embedded database"; only a
		// single-tenant external database is actually queried.
		if ((!multitenancyModeEnabled && configuration.isEmbedded()) || multitenancyModeEnabled) {
			return true;
		}
		// The alive query returns the database's current epoch seconds together with the stored
		// alive timestamp, which the service compares against DB_ALIVE_IN_SECONDS.
		return databaseManagementService.checkDatabaseBeingUsed(configuration,
				"config/updater.hibernate.cfg.xml",
				"select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'",
				"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
				PlatformConstants.DB_ALIVE_IN_SECONDS);
	}

	protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
		boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		ProductVersion version = VersionService.getProductVersion();
		DatabaseConfiguration configuration = createForMasterTenant();
		if ((!multitenancyModeEnabled && configuration.isEmbedded()) || multitenancyModeEnabled) {
			return true;
		}
		// Compares the stored version, the multitenancy flag and an encryption test value against
		// the running product and its encryption key.
		return databaseManagementService.checkCompatibleDatabase(configuration,
				"config/updater.hibernate.cfg.xml",
				version.getVersion(),
				multitenancyModeEnabled,
				"select VALUE from SETTINGS where NAME = 'system.product.version'",
				"select VALUE from SETTINGS where NAME = 'system.mt'",
				"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
				databaseManagementService.getDatabaseEncryptionKey(),
				"select VALUE from SETTINGS where NAME = 'system.encryption.test'");
	}

	protected void saveProductConfiguration() throws DatabaseManagementServiceException {
		boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		ProductVersion version = VersionService.getProductVersion();
		DatabaseConfiguration configuration = createForMasterTenant();
		String dialect = configuration.getDialect();
		if (multitenancyModeEnabled) {
			return;
		} else {
			Map<String, String> properties = new HashMap<>();
			properties.put("system.product.version", version.getVersion());
			// Multitenancy returned above, so this value is always "false" here.
			properties.put("system.mt", String.valueOf(multitenancyModeEnabled));

			databaseManagementService.saveProductConfiguration(configuration, "config/updater.hibernate.cfg.xml",
					"update SETTINGS set VALUE = {1} where NAME = {0}", properties);

			// A null dialect would make this switch throw NullPointerException. An unknown dialect
			// throws only after the settings above have already been written.
			switch (dialect) {
				case "org.hibernate.dialect.H2Dialect":
					break;
				case "org.hibernate.dialect.PostgreSQL82Dialect":
					// PostgreSQL also stamps the alive setting with the current epoch seconds, the
					// value read by the alive query in checkDatabaseBeingUsed.
					databaseManagementService.runCustomUpdate(configuration, null,
							"config/updater.hibernate.cfg.xml", connection -> {
								connection.setAutoCommit(true);
								try (Statement stmt = connection.createStatement()) {
									stmt.executeUpdate(
											"update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'");
								}
							});
					break;
				default:
					throw new DatabaseManagementServiceException("Unsupported hibernate dialect!");
			}
		}
	}

	protected void cleanupDatabase(String tid) throws DatabaseManagementServiceException {
		databaseCleanupManager.run(tid);
	}

	private DatabaseConfiguration createForMasterTenant() throws DatabaseManagementServiceException {
		return databaseManagementService.getConfigurationFor("0", true);
	}

	protected void updateDatabaseConfigurationIfNeeded() {
		correctDatabaseDialect();
	}
	
	private void correctDatabaseDialect() {
		// Loads the user settings before the dialect is read from them.
		UserdataSettingsServiceImpl.setup();
		
		String dbDialect = databaseManagementService.getDatabaseDialect();
		
		String oldText = "org.hibernate.dialect.PostgreSQLDialect";
		String newText = "org.hibernate.dialect.PostgreSQL82Dialect";
		
		// Example: "org.hibernate.dialect.PostgreSQLDialect" becomes
		// "org.hibernate.dialect.PostgreSQL82Dialect", the only PostgreSQL name that
		// saveProductConfiguration accepts. A value that already names the new dialect is left
		// alone.
		if (dbDialect != null && !dbDialect.isEmpty() && !dbDialect.toLowerCase().contains(newText.toLowerCase())
				&& dbDialect.toLowerCase().contains(oldText.toLowerCase())) {
			try {
				dbDialect = dbDialect.replace(oldText, newText);
				databaseManagementService.overwriteDatabaseDialect(dbDialect);
				
				logl7("database.dialect setting was patched with \"" + newText + "\". "
						+ "This is used for all tenants.");
			} catch (Exception e) {
				// Failures are printed rather than thrown, so the update goes on with the dialect
				// unchanged.
				e.printStackTrace();
			}
			
		}
		
	}
	
	public static boolean isCleanupDatabaseFailed() {
		return DatabaseCleanupManager.isCleanupDatabaseFailed();
	}
}
