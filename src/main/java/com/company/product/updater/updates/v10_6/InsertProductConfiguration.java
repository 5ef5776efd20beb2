/*
 * Writes four rows into the SETTINGS table over the change's raw JDBC connection: the product
 * version, the multi-tenancy flag, the current time in epoch seconds, and a test value encrypted
 * with the database encryption key read from user data settings. Each row goes through
 * insertProductConfigurationProperty, and a row that yields no generated key stops the change at
 * once, so later rows are not written. Every exception, including those raised in execute itself,
 * leaves wrapped in a CustomChangeException.
 */
package com.company.product.updater.updates.v10_6;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;

public class InsertProductConfiguration extends AbstractCustomTaskChange {

	@Override
	public void execute(Database database) throws CustomChangeException {
		try {
			// get connection
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			// insert version
			final String version = VersionService.getProductVersion().getVersion();
			boolean created = insertProductConfigurationProperty(conn, "system.product.version", version);
			// A false result means the driver returned no generated key; the exception raised here
			// is caught below and wrapped once more.
			if (!created) {
				throw new CustomChangeException("cannot insert a product version into database");
			} else {
				log("InsertProductConfiguration: inserted a product version: " + version);
			}

			// insert multi-tenancy mode
			final String mt = Boolean.toString(VersionService.isMultitenantMode());
			created = insertProductConfigurationProperty(conn, "system.mt", mt);
			if (!created) {
				throw new CustomChangeException("cannot insert a multi tenancy mode into database");
			} else {
				log("InsertProductConfiguration: inserted a multi tenanancy mode: " + mt);
			}

			// insert product alive
			final String now = String.valueOf(DateTime.now().getMillis() / 1000);
			created = insertProductConfigurationProperty(conn, "system.product.alive", now);
			if (!created) {
				throw new CustomChangeException("cannot insert a product alive timestamp into database");
			} else {
				log("InsertProductConfiguration: inserted a product alive timestamp: " + now);
			}

			// get key and generate a test value encrypted with this key
			UserdataSettingsServiceImpl.setup();
			UserdataSettingsServiceImpl userdataSettingsService = new UserdataSettingsServiceImpl();

			// get the database encryption key
			final String key = userdataSettingsService.getValue("database.encryption.key");
			// The stored key is Base64 text; its decoded bytes, read as UTF-8, form the password
			// passed to the encryption.
			final String databaseEncryptionPassword = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
			final String encryptedValue = createEncryptedTestValue(databaseEncryptionPassword);
			created = insertProductConfigurationProperty(conn, "system.encryption.test", encryptedValue);
			if (!created) {
				throw new CustomChangeException("cannot insert a encrypted test value into database");
			} else {
				log("InsertProductConfiguration: inserted an encrypted test value: " + encryptedValue);
			}
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

	/**
	 * Create an encrypted test value.
	 * 
	 * @param databaseEncryptionPassword
	 *            a key for encryption
	 * @return encrypted test password
	 * @throws EncryptionException
	 */
	public static String createEncryptedTestValue(String databaseEncryptionPassword) throws EncryptionException {
		// create encrypted value
		final byte[] encryptedPasswordValue = EncryptionUtils.encrypt("aC7xn3.$".getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT,
				"PBCQohuQJA076Ddo992UnhNDE-GGL-SY", databaseEncryptionPassword);
		// The encrypted bytes are Base64 encoded so they can be stored through setString as text.
		return Base64.encodeBase64String(encryptedPasswordValue);
	}

	/**
	 * Insert a product configuration property.
	 * 
	 * @param conn
	 *            database connection
	 * @param key
	 *            the property key
	 * @param value
	 *            the property value
	 * @return boolean result of property insertion
	 * @throws SQLException
	 */
	private boolean insertProductConfigurationProperty(Connection conn, String key, String value) throws SQLException {
		boolean created = false;
		String insertSql = "insert into SETTINGS (NAME, VALUE) values(?, ?)";
		// RETURN_GENERATED_KEYS asks the driver to report the new row's key, which is the only
		// success signal checked here; the update count is ignored.
		try (PreparedStatement statement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, key);
			statement.setString(2, value);
			statement.executeUpdate();
			ResultSet rs = statement.getGeneratedKeys();
			// One or more generated key rows count as success; an empty key set returns false even
			// if the insert itself ran.
			if (rs.next()) {
				created = true;
			}
		}
		return created;
	}
}
