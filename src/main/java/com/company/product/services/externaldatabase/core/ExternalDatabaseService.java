/*
 * Checks, applies and moves database settings between the embedded store and an external
 * PostgreSQL server, and exports or imports a database through a dump folder. The
 * database-handling methods start from getCurrentDatabaseSettings, which parses the active JDBC
 * URL with DATABASE_JDBC_URL_PATTERN. They then pick a DatabaseTypeServiceIntegration by database
 * type and open plain JDBC connections, either to the server's default database or to a named
 * database whose URL buildDatabaseUrl builds. testConnection and checkTargetDatabase inspect a
 * candidate target (existence, emptiness judged by an EVENTS table, compatibility), and
 * applyDatabaseSettings then migrates, switches or only saves the settings. Import loads data into
 * a temporary database and commits it under the real name, and the temporary database is cleaned
 * up whether or not the import succeeds.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsResponse;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseResponse;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionResponse;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.utils.Utils;
import com.ibm.icu.text.MessageFormat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The injected collaborators are its only state; each JDBC connection it opens through
 * DriverManager belongs to a single call.
 */
@Service
public class ExternalDatabaseService {
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter	alerter;

	/**
	 * Used only by importDatabase, to clear Hibernate statistics and evict cached regions after
	 * the data underneath has been replaced.
	 */
	@Autowired
	@Qualifier("sessionFactory")
	protected SessionFactory					sessionFactory;

	@Autowired
	private IntegrationLocatorService			integrationLocatorService;

	/**
	 * Started by initialize and shut down by destroyMe; isDatabaseConnectionValid reads its static
	 * state.
	 */
	@Autowired
	protected ExternalDatabaseWatchdog			externalDatabaseWatchdog;

	/**
	 * Supplies configurations, the encryption key, the emptiness, compatibility and in-use checks,
	 * and runCustomUpdate for the import steps.
	 */
	@Autowired
	protected DatabaseManagementService			databaseManagementService;

	@Autowired
	private SwitchDatabaseOperation				switchDatabaseOperation;

	/**
	 * The instance is used to list tenants during migration; elsewhere the class calls static
	 * methods of MultitenancyInfoService.
	 */
	@Autowired
	protected MultitenancyInfoService			multitenancyInfoService;

	/**
	 * Scratch database for importDatabase: it is prepared, loaded from the dump, committed under
	 * the real name, then cleaned up in the finally block.
	 */
	private static final String					DATABASE_TEMP_NAME	= "product_db_temp";

	private static final Pattern				DATABASE_JDBC_URL_PATTERN			= Pattern.compile("jdbc:(.+?)://(.+?):(\\d+?)/(.+?)\\?");

	/**
	 * Starts the shared watchdog that isDatabaseConnectionValid reports on and destroyMe stops.
	 */
	void initialize() {
		this.externalDatabaseWatchdog.start();
	}

	/**
	 * Reads static watchdog state instead of opening a connection, so every instance returns the
	 * same answer.
	 */
	public boolean isDatabaseConnectionValid() {
		return ExternalDatabaseWatchdog.isDatabaseConnectionValid();
	}

	/**
	 * Runs on container shutdown; the watchdog is passed as its own first argument, together with
	 * a localized stop reason.
	 */
	@PreDestroy
	public void destroyMe() {
		this.externalDatabaseWatchdog.shutdown(this.externalDatabaseWatchdog, null, Lang.get("services.maintenance.stop.reason"));
	}

	@RunAsMasterTenant
	public boolean isExternalDatabaseUsed() {
		// The database counts as external when the master configuration ("0" with the master flag)
		// at the managed database path is not embedded.
		return !DatabaseConfiguration.isEmbedded("0", true, this.databaseManagementService.getDatabasePath());
	}

	@RunAsMasterTenant
	public SwitchDatabaseState getSwitchDatabaseState() {
		return this.switchDatabaseOperation.getSwitchDatabaseState();
	}

	/**
	 * Phases run in order and return at the first failure: login to the server's default database,
	 * a short cut for unchanged or credential-only requests, version check, existence and create
	 * permission, then emptiness, compatibility and in-use checks on the named database. Any
	 * SQLException on the way becomes a fail response, not an exception.
	 */
	@RunAsMasterTenant
	public TestConnectionResponse testConnection(TestConnectionRequest request) throws ExternalDatabaseServiceException {
		// Integrations are keyed by database type; the request type chooses the one that runs
		// every check below.
		DatabaseTypeServiceIntegration integration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
		String url = this.buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
		// With a null name buildDatabaseUrl returns a server-level URL, which the integration
		// turns into its default database URL, so the server can be queried even when the target
		// database does not exist yet.
		String serverUrl = this.buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
		String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);
		String productVersion = "";
		String username = request.getUsername();

		DatabaseSettings settings = this.getCurrentDatabaseSettings();
		// Port and password go through Objects.equals because either side may be null. Example: a
		// request equal to the current settings except for the password gives noChanged false and
		// isOnlyCredentialChanged true.
		boolean noChanged = settings.getType().equals(request.getType())
				&& settings.getDatabaseName().equals(request.getDatabaseName())
				&& settings.getHost().equals(request.getHost())
				&& Objects.equals(settings.getPort(), request.getPort())
				&& settings.getUsername().equals(username)
				&& Objects.equals(settings.getPassword(), request.getPassword());
		boolean isOnlyCredentialChanged = settings.getType().equals(request.getType())
				&& settings.getDatabaseName().equals(request.getDatabaseName())
				&& settings.getHost().equals(request.getHost())
				&& Objects.equals(settings.getPort(), request.getPort())
				&& (!settings.getUsername().equals(username)
						|| !Objects.equals(settings.getPassword(), request.getPassword()));

		try {
			Connection conn = null;
			Statement statement = null;
			ResultSet rs = null;

			try {
				// This login also checks the credentials; an SQLException from it goes to the
				// catch at the end, where the two flags choose the message.
				conn = DriverManager.getConnection(defaultDatabaseUrl, username, request.getPassword());

				// The target is the database already configured, so a successful login is enough
				// and the remaining checks are skipped.
				if (noChanged || isOnlyCredentialChanged) {
					return TestConnectionResponse.succeed(productVersion);
				}

				// ----------------------- Check Postgres version ---------------------
				boolean isSupportedVersion = integration.checkSupportedVersion(conn);
				if (!isSupportedVersion) {
					return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.wrong.version"));
				}

				// --------------------- Check database name ---------------------
				boolean isExistingDb = integration.checkExistingDatabaseName(conn, request.getDatabaseName());
				// A missing database passes if the user may create it, since migration can then
				// create it.
				if (!isExistingDb) {
					// --------------------- Check create db permission ---------------------
					boolean canCreateDatabase = integration.canCreateDatabase(conn, username);
					if (!canCreateDatabase) {
						return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.no.permissions"));
					} else {
						return TestConnectionResponse.succeed(productVersion);
					}
				} else {
					// The first connection is closed here because the finally block only closes
					// whatever conn refers to last; the new connection lets the checks read the
					// named database's own tables.
					conn.close();
					conn = DriverManager.getConnection(url, username, request.getPassword());

					// A false result is not final; the compatibility and in-use checks still run.
					boolean isEmptyDb = this.databaseManagementService.checkDatabaseEmpty(conn,
							"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
					// An existing database with no EVENTS table counts as empty. Success is
					// reported without changing the target.
					if (isEmptyDb) {
						return TestConnectionResponse.succeed(productVersion);
					}

					// The running product version and tenancy mode are what the target's SETTINGS
					// rows are compared with.
					boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
					String version = VersionService.getProductVersion().getVersion();

					//----------------------- Check compatible database---------------------
					CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = this.databaseManagementService.checkCompatibleDatabase(conn, version, multitenancyModeEnabled,
							"select VALUE from SETTINGS where NAME = 'system.product.version'",
							"select VALUE from SETTINGS where NAME = 'system.mt'",
							"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
							this.databaseManagementService.getDatabaseEncryptionKey(),
							"select VALUE from SETTINGS where NAME = 'system.encryption.test'");
					// The order of the branches matters: any non-empty stored version is reported
					// as not compatible before key or tenancy causes are checked. If the response
					// is incompatible but no branch matches, execution falls through to the in-use
					// check.
					if (!checkCompatibleDatabaseResponse.isCompatible()) {
						if (!StringUtils.isEmpty(checkCompatibleDatabaseResponse.getVersion())) {
							return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.not.compatible.database"));
						} else if (checkCompatibleDatabaseResponse.isInvalidKey()) {
							return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.key.not.match"));
						} else if (checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE) {
							return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.future.product",
									checkCompatibleDatabaseResponse.getVersion(), VersionService.getProductVersion().getCompany()));
						} else if (checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI) {
							return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.multi.tenant", VersionService.getProductVersion().getCompany()));
						} else if (checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE) {
							return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.single.tenant", VersionService.getProductVersion().getCompany()));
						}
					}

					//----------------------- Check database is in use---------------------
					boolean checkBeingUsedDb = this.databaseManagementService.checkDatabaseBeingUsed(conn,
							"select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'",
							"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
							PlatformConstants.DB_ALIVE_IN_SECONDS);
					if (!checkBeingUsedDb) {
						return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.connection.being.used.failed"));
					}

					// Reached only when every check passed; the method then returns success at the
					// end.
					this.alerter.l7info("services.externaldatabase.test.connection.successfully", url);
				}
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Throwable t) {
						this.alerter.error(t);
					}
				}
				if (statement != null) {
					try {
						statement.close();
					} catch (Throwable t) {
						this.alerter.error(t);
					}
				}
				// Closes the connection conn refers to last, the named-database one when that
				// branch ran; close errors are logged so they do not replace the response.
				if (conn != null) {
					try {
						conn.close();
					} catch (Throwable t) {
						this.alerter.error(t);
					}
				}
			}
		} catch (SQLException e) {
			this.alerter.error(e);

			// For a credential-only change any SQL error is reported as a failed password change,
			// ahead of the password detection below.
			if (isOnlyCredentialChanged) {
				return TestConnectionResponse.fail(Lang.get("services.externaldatabase.password.change.failed"));
			}

			// Wraps the localized invalid-password text in the PostgreSQL error message; other
			// errors show the exception's description.
			if (this.isPostgresInvalidPassword(e)) {
				String errorMsg = Lang.get("services.externaldatabase.settings.invalid.password", username);
				return TestConnectionResponse.fail(Lang.get("services.externaldatabase.settings.psql.exception", errorMsg));
			} else {
				return TestConnectionResponse.fail(Utils.getDescription(e));
			}
		}

		// Reached after the existing, non-empty database passed every check.
		return TestConnectionResponse.succeed(productVersion);
	}

	/**
	 * True when the SQLState equals "28P01" or the message, lower-cased, contains either phrase; a
	 * null exception or a null message gives false.
	 */
	private boolean isPostgresInvalidPassword(SQLException e) {
		if (e == null) {
			return false;
		}

		String sqlState = e.getSQLState();
		if ("28P01".equals(sqlState)) {
			return true;
		}

		String msg = e.getMessage();
		if (msg == null) {
			return false;
		}

		msg = msg.toLowerCase();
		return msg.contains("password authentication failed") || msg.contains("invalid password");
	}

	/**
	 * Reports whether the target exists, is empty and is compatible, for use before applying
	 * settings. Unlike testConnection, the credential short cut ignores username and password: any
	 * request with the same type, name, host and port returns existing, updateCredentials and
	 * compatible without connecting.
	 */
	@RunAsMasterTenant
	public CheckTargetDatabaseResponse checkTargetDatabase(CheckTargetDatabaseRequest request) throws ExternalDatabaseServiceException {
		DatabaseTypeServiceIntegration integration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
		String url = this.buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
		String serverUrl = this.buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
		String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

		Connection conn = null;
		Statement statement = null;

		DatabaseSettings settings = this.getCurrentDatabaseSettings();
		boolean isOnlyCredentialChanged = settings.getType().equals(request.getType())
				&& settings.getDatabaseName().equals(request.getDatabaseName())
				&& settings.getHost().equals(request.getHost())
				&& Objects.equals(settings.getPort(), request.getPort());
		if (isOnlyCredentialChanged) {
			return new CheckTargetDatabaseResponse()
					.setExisting(true)
					.setUpdateCredentials(true)
					.setCompatible(true);
		}

		try {
			conn = DriverManager.getConnection(defaultDatabaseUrl, request.getUsername(), request.getPassword());
			boolean isExistingDb = integration.checkExistingDatabaseName(conn, request.getDatabaseName());
			// Closed at once; on the not-existing return the finally closes it again, which JDBC
			// treats as a no-op on a closed connection.
			conn.close();

			// A missing database counts as empty and compatible, since it will be created.
			if (!isExistingDb) {
				return new CheckTargetDatabaseResponse()
						.setExisting(false)
						.setEmpty(true)
						.setCompatible(true);
			} else {
				conn = DriverManager.getConnection(url, request.getUsername(), request.getPassword());

				boolean isEmptyDb = this.databaseManagementService.checkDatabaseEmpty(conn,
						"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
				// No EVENTS table, so the database is empty and can be used as it stands.
				if (isEmptyDb) {
					return new CheckTargetDatabaseResponse()
							.setExisting(true)
							.setEmpty(true)
							.setCompatible(true);
				}

				boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
				String version = VersionService.getProductVersion().getVersion();

				//----------------------- Check compatible database---------------------
				CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = this.databaseManagementService.checkCompatibleDatabase(conn, version, multitenancyModeEnabled,
						"select VALUE from SETTINGS where NAME = 'system.product.version'",
						"select VALUE from SETTINGS where NAME = 'system.mt'",
						"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
						this.databaseManagementService.getDatabaseEncryptionKey(),
						"select VALUE from SETTINGS where NAME = 'system.encryption.test'");
				// Incompatible existing data gives compatible false; unlike testConnection, the
				// cause is not reported.
				if (!checkCompatibleDatabaseResponse.isCompatible()) {
					return new CheckTargetDatabaseResponse()
							.setExisting(true)
							.setEmpty(false)
							.setCompatible(false);
				}
			}
		} catch (Throwable t) {
			throw new ExternalDatabaseServiceException(t);
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Throwable t) {
					this.alerter.error(t);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Throwable t) {
					this.alerter.error(t);
				}
			}
		}

		// An existing database with data that passed the compatibility check.
		return new CheckTargetDatabaseResponse()
				.setExisting(true)
				.setEmpty(false)
				.setCompatible(true);
	}

	/**
	 * Reads the master configuration. When it is embedded, only the type INTERNAL is set and the
	 * other fields stay null; otherwise the type is always POSTGRESQL, whatever scheme the URL
	 * names. Failures, including the parse error thrown here, are wrapped in
	 * ExternalDatabaseServiceException.
	 */
	@RunAsMasterTenant
	public DatabaseSettings getCurrentDatabaseSettings() throws ExternalDatabaseServiceException {
		try {
			DatabaseConfiguration dc = this.databaseManagementService.getConfigurationFor("0", true);

			if (dc.isEmbedded()) {
				return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.INTERNAL);
			} else {
				Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dc.getUrl());
				if (!m.find()) {
					throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.get.current.database.settings.failed"));
				} else {
					String  host = m.group(2);
					// The port comes as a string of digits because the pattern requires them, so
					// Integer.valueOf only fails on overflow.
					String  port = m.group(3);
					String  databaseName = m.group(4);
					return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.POSTGRESQL)
							.setDatabaseName(databaseName)
							.setHost(host)
							.setPort(Integer.valueOf(port))
							.setUsername(dc.getUser())
							.setPassword(dc.getPassword());
				}
			}
		} catch (Throwable t) {
			throw new ExternalDatabaseServiceException(t);
		}
	}

	/**
	 * Ordinary exceptions in the action become a logged fail response; Errors and failures before
	 * the connection are rethrown wrapped, so callers must handle both.
	 */
	@RunAsMasterTenant
	public ApplyDatabaseSettingsResponse applyDatabaseSettings(ApplyDatabaseSettingsRequest request) throws ExternalDatabaseServiceException {
		try {
			DatabaseSettings settings = this.getCurrentDatabaseSettings();

			// The source integration matches the current database's type, the target integration
			// the requested one.
			DatabaseTypeServiceIntegration sourceIntegration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
			DatabaseTypeServiceIntegration targetIntegration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
			String url = this.buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
			String serverUrl = this.buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
			String defaultDatabaseUrl = targetIntegration.getDefaultDatabaseUrl(serverUrl);

			try {
				// Every action opens this default-database connection first, so an unreachable
				// target fails even a plain save; only migration uses the connection.
				try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, request.getUsername(), request.getPassword())){
					if (ApplyDatabaseSettingsRequest.ACTION.MIGRATE.equals(request.getAction())) {
						this.migrateDatabase(request, sourceIntegration, targetIntegration, url, conn);
					} else if (ApplyDatabaseSettingsRequest.ACTION.SWITCH.equals(request.getAction())){
						this.switchDatabase(request, sourceIntegration, url);
					} else {
						this.saveDatabaseSettings(request, url);
					}
				}
			} catch (Exception e) {
				this.alerter.error(e);
				return ApplyDatabaseSettingsResponse.fail(Utils.getDescription(e));
			}

		} catch (Throwable t) {
			throw new ExternalDatabaseServiceException(t);
		}

		return ApplyDatabaseSettingsResponse.succeed();
	}

	/**
	 * Stores the request's URL and credentials through the integration for the requested type,
	 * without checking them.
	 */
	private void saveDatabaseSettings(ApplyDatabaseSettingsRequest request, String url) throws ExternalDatabaseServiceException {
		DatabaseTypeServiceIntegration integration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
		integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
	}

	/**
	 * Opens the target database itself and hands over to the source integration only when the
	 * stored data is compatible. When it is not compatible nothing is switched and the method
	 * returns normally, so applyDatabaseSettings reports success.
	 */
	private void switchDatabase(ApplyDatabaseSettingsRequest request,
			DatabaseTypeServiceIntegration sourceIntegration, String url) throws SQLException,
			ExternalDatabaseServiceException {
		boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		String version = VersionService.getProductVersion().getVersion();

		try (Connection targetConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())){

			//----------------------- Check compatible database---------------------
			CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = this.databaseManagementService.checkCompatibleDatabase(targetConnection, version, multitenancyModeEnabled,
					"select VALUE from SETTINGS where NAME = 'system.product.version'",
					"select VALUE from SETTINGS where NAME = 'system.mt'",
					"select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
					this.databaseManagementService.getDatabaseEncryptionKey(),
					"select VALUE from SETTINGS where NAME = 'system.encryption.test'");

			if (checkCompatibleDatabaseResponse.isCompatible()) {
				SwitchDatabaseRequest switchRequest = new SwitchDatabaseRequest()
						.setType(request.getType())
						.setHost(request.getHost())
						.setPort(request.getPort())
						.setDatabaseName(request.getDatabaseName())
						.setUsername(request.getUsername())
						.setPassword(request.getPassword())
						.setProgressListener(request.getProgressListener());

				sourceIntegration.switchDatabase(switchRequest);
			}
		}
	}

	/**
	 * Prepares the target and then lets the source integration copy the data. In multitenancy mode
	 * a database for each tenant is created first when missing. The main database is then either
	 * created or cleaned, depending on the request.
	 */
	private void migrateDatabase(ApplyDatabaseSettingsRequest request,
			DatabaseTypeServiceIntegration sourceIntegration, DatabaseTypeServiceIntegration targetIntegration,
			String url, Connection connection) throws SQLException, ExternalDatabaseServiceException {
		boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
		if (multitenancyModeEnabled) {
			Set<String> tids = this.multitenancyInfoService.getTenants().keySet();
			for (String tid : tids) {
				Tenant tenant = this.multitenancyInfoService.getLocalTenant(tid);
				// Example: database "prod" and tenant UUID "a1-b2" give "prod_a1_b2".
				String tenantDatabaseName = request.getDatabaseName() + "_" + tenant.getUuid().replaceAll("-", "_");

				boolean isExistingDb = targetIntegration.checkExistingDatabaseName(connection, tenantDatabaseName);
				if (!isExistingDb) {
					targetIntegration.createNewDatabase(connection, tenantDatabaseName);
				}
			}
		}

		// When not creating, cleanup runs on a separate connection to the target database itself,
		// because the given connection points at the server's default database.
		if (request.isCreateDatabase()) {
			targetIntegration.createNewDatabase(connection, request.getDatabaseName());
		} else {
			try (Connection targetConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
				targetIntegration.cleanupDatabase(targetConnection);
			}
		}

		MigrateDatabaseRequest migrateRequest = new MigrateDatabaseRequest()
				.setType(request.getType())
				.setHost(request.getHost())
				.setPort(request.getPort())
				.setDatabaseName(request.getDatabaseName())
				.setUsername(request.getUsername())
				.setPassword(request.getPassword())
				.setProgressListener(request.getProgressListener());

		// Runs only after the target databases exist and are empty.
		sourceIntegration.migrateDatabase(migrateRequest);
	}

	/**
	 * Dumps the given tenant's database to the folder; the URL comes from the tenant's
	 * configuration, but the credentials come from the current master settings.
	 */
	@RunAsMasterTenant
	public void exportDatabase(String folderPath, String tid) throws ExternalDatabaseServiceException {
		try {
			DatabaseSettings settings = this.getCurrentDatabaseSettings();
			DatabaseTypeServiceIntegration integration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());

			DatabaseConfiguration dc = this.databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
			try (Connection conn = DriverManager.getConnection(dc.getUrl(), settings.getUsername(), settings.getPassword())) {
				integration.exportDatabaseToDumpFolder(conn, folderPath);
			}
		} catch (Exception e) {
			throw new ExternalDatabaseServiceException(e);
		}
	}

	/**
	 * Loads a dump into a temporary database and then commits it under the tenant's database name.
	 * Prepare, commit and cleanup run on a server-level connection, while the load runs on the
	 * temporary database. Any failure is logged and rethrown wrapped.
	 */
	@RunAsMasterTenant
	public void importDatabase(String folderPath, String tid) throws ExternalDatabaseServiceException {
		DatabaseSettings settings = this.getCurrentDatabaseSettings();
		DatabaseTypeServiceIntegration integration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
		String dbUrl = this.databaseManagementService.getDatabaseUrl();
		// Null when the URL does not match the pattern; the configuration built from it would then
		// carry a null URL.
		String serverUrl = getServerUrl(dbUrl);
		DatabaseConfiguration dc = this.databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
		// Server URL combined with the tenant's path, driver, dialect and credentials, for
		// statements that act on whole databases.
		DatabaseConfiguration serverDc = this.databaseManagementService.getConfigurationFor("0", true, serverUrl, dc.getDatabasePath(), dc.getDriverClass(), dc.getDialect(),
				dc.getUser(), dc.getPassword());

		String databaseName = getDatabaseName(dbUrl);

		try {
			// A non-master tenant's database is created if missing. If it exists, cleanupDatabase
			// is called on a connection to the tenant database. The name and URL used by the commit
			// then switch to the tenant's.
			if (!MultitenancyInfoService.isMasterTenant(tid)) {
				String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);
				try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
					String tenantDbName = dc.getDatabaseName();
					boolean isExistingDb = integration.checkExistingDatabaseName(conn, tenantDbName);
					if (isExistingDb) {
						try (Connection tenantConn = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword())) {
							integration.cleanupDatabase(tenantConn);
						}
					} else {
						integration.createNewDatabase(conn, tenantDbName);
					}
				}

				// From here on the commit uses the tenant's database name and URL, not the
				// master's.
				databaseName = getDatabaseName(dc.getUrl());
				dbUrl = dc.getUrl();
			}

			// With auto-commit on, each statement from the integration takes effect at once, with
			// no explicit commit.
			this.databaseManagementService.runCustomUpdate(serverDc, null, "config/updater.hibernate.cfg.xml", connection -> {
				connection.setAutoCommit(true);
				integration.prepareImportDatabase(connection, DATABASE_TEMP_NAME);
			});
			// Example: ".../prod?x=1" becomes ".../product_db_temp?x=1", so the load goes into the
			// scratch database.
			dbUrl = replaceDatabaseInUrl(dbUrl, DATABASE_TEMP_NAME);
			DatabaseConfiguration dc2 = this.databaseManagementService.getConfigurationFor("0", true, dbUrl, dc.getDatabasePath(), dc.getDriverClass(), dc.getDialect(), dc.getUser(),
					dc.getPassword());
			this.databaseManagementService.runCustomUpdate(dc2, null, "config/updater.hibernate.cfg.xml", connection -> {
				connection.setAutoCommit(true);
				integration.importDatabaseFromDumpFolder(connection, folderPath);
			});

			// Cleared after the load so Hibernate does not serve statistics or cached entities
			// from the data being replaced.
			this.sessionFactory.getStatistics().clear();
			this.sessionFactory.getCache().evictAllRegions();

			// The lambda below needs an effectively final copy, since databaseName may have been
			// reassigned above.
			String finalDatabaseName = databaseName;
			this.databaseManagementService.runCustomUpdate(serverDc, null, "config/updater.hibernate.cfg.xml", connection -> {
				connection.setAutoCommit(true);
				integration.commitImportDatabase(connection, finalDatabaseName, DATABASE_TEMP_NAME);
			});
		} catch (Throwable e) {
			this.alerter.error(e);
			throw new ExternalDatabaseServiceException(e);
		} finally {
			// Cleanup runs even after a successful commit; its own failure is only logged, so it
			// does not hide an exception already thrown.
			try {
				this.databaseManagementService.runCustomUpdate(serverDc, null, "config/updater.hibernate.cfg.xml", connection -> {
					connection.setAutoCommit(true);
					integration.cleanupImportDatabase(connection, DATABASE_TEMP_NAME);
				});
			} catch (DatabaseManagementServiceException e) {
				this.alerter.error(e);
			}
		}
	}

	/**
	 * Creates the configuration's database on its host and port if missing, using the current
	 * settings' type and the configuration's credentials. Every failure ends as
	 * ExternalDatabaseServiceException, and the one thrown inside is wrapped again by the outer
	 * catch.
	 */
	public void createEmptyDatabase(DatabaseConfiguration dc) throws ExternalDatabaseServiceException {
		try {
			DatabaseSettings settings = this.getCurrentDatabaseSettings();
			DatabaseTypeServiceIntegration integration = this.integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());

			String hostName = dc.getServerName();
			Integer port = dc.getPort();
			String tenantDbName = dc.getDatabaseName();

			String serverUrl = this.buildDatabaseUrl(settings.getType(), hostName, port, null);
			String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

			try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
				boolean isExistingDb = integration.checkExistingDatabaseName(conn, tenantDbName);

				if (!isExistingDb) {
					try {
						integration.createNewDatabase(conn, tenantDbName);
					} catch (SQLException e) {
						this.alerter.error(e);
						throw new ExternalDatabaseServiceException(e);
					}
				}
			}
		} catch (Throwable t) {
			throw new ExternalDatabaseServiceException(t);
		}
	}

	/**
	 * True when the configuration's database has no EVENTS table. Current settings are read first,
	 * so a failure there throws even for a configuration that is not PostgreSQL.
	 */
	public boolean checkEmptyDatabase(DatabaseConfiguration dc) throws ExternalDatabaseServiceException {
		try {
			DatabaseSettings settings = this.getCurrentDatabaseSettings();

			String hostName = dc.getServerName();
			Integer port = dc.getPort();
			String tenantDbName = dc.getDatabaseName();
			String username = dc.getUser();
			String password = dc.getPassword();

			// Configurations that are not PostgreSQL count as not empty, and no connection is
			// opened.
			if (!dc.isPostgresqlDatabase()) {
				return false;
			}

			String tenantUrl = this.buildDatabaseUrl(settings.getType(), hostName, port, tenantDbName);
			try (Connection conn = DriverManager.getConnection(tenantUrl, username, password)) {
				return this.databaseManagementService.checkDatabaseEmpty(conn, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
			}
		} catch (Throwable t) {
			throw new ExternalDatabaseServiceException(t);
		}
	}

	private String getServerUrl(String dbUrl) {
		Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
		if (m.find()) {
			String type = m.group(1);
			String host = m.group(2);
			String port = m.group(3);

			// The port is passed as the matched text, so MessageFormat inserts it unchanged.
			return MessageFormat.format("jdbc:{0}://{1}:{2}/", type, host, port);
		}

		return null;
	}

	/**
	 * Group 4, the text between the port's slash and the first '?'; null when the URL does not
	 * match.
	 */
	private String getDatabaseName(String dbUrl) {
		Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
		if (m.find()) {
			return m.group(4);
		}

		return null;
	}

	private String replaceDatabaseInUrl(String dbUrl, String newDatabaseName) {
		Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
		if (m.find()) {
			String databaseName = m.group(4);
			// String.replace changes every "/name?" in the URL, not only the first; a URL that
			// does not match gives null.
			return dbUrl.replace("/" + databaseName + "?", "/" + newDatabaseName + "?");
		}

		return null;
	}

	/**
	 * Builds a PostgreSQL JDBC URL. A null or empty name gives the server-level form ending in "/"
	 * and the name is not used; otherwise the name is followed by encoding parameters.
	 */
	private String buildDatabaseUrl(CommonConstants.DATABASE_TYPE type, String host, Integer port, @N String databaseName) {
		String jdbcTemplateUrl = StringUtils.isEmpty(databaseName) ? "jdbc:postgresql://{0}:{1}/" : "jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&amp;characterEncoding=UTF-8";
		switch (type) {
			case POSTGRESQL:
				// The port is turned into a String because MessageFormat would format an Integer
				// with locale grouping, writing 5432 as "5,432"; a null port becomes "null".
				return MessageFormat.format(jdbcTemplateUrl, host, String.valueOf(port), databaseName);
			default:
				// Only POSTGRESQL is handled; any other type, INTERNAL included, throws.
				throw new RuntimeException("Not supported!");
		}
	}
}
