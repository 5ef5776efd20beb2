/*
 * Wipes stored secrets across the database's encrypted columns in one maintenance run. run reads
 * the database encryption key from user-data settings and decodes it into a passphrase. Inside a
 * gr.write callback it takes the JDBC connection of the current Hibernate session and calls
 * resetPasswordsForLatest, which runs resetPasswordsFor6_2 and then its own column list, each
 * column going through processColumn. A fresh encryption test value is then stored and the
 * connection committed. Each listed column, on every row, becomes either SQL null or one shared
 * value encrypted from NEW_PASSWORD_VALUE with the decoded passphrase.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.PlatformConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.updater.updates.v10_6.InsertProductConfiguration;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.HibernateUtils;
import com.ibm.icu.text.MessageFormat;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose three fields are injected, so run only works on a container-managed instance,
 * not on one built with new.
 */
@Component
public class ForgetAllPasswordsOperation {
	
	/**
	 * Its write method wraps all the database work done by run.
	 */
	@Autowired
	private GenericResolver gr;
	/**
	 * Receives the progress messages of the reset through alerter::info.
	 */
	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;
	/**
	 * Supplies the current Hibernate session whose JDBC connection carries every update.
	 */
	@Autowired
	private SessionFactory sessionFactory;

	/**
	 * Plain text that is encrypted to form the replacement for every non-nullable secret column,
	 * so changing it changes what those columns hold after a reset.
	 */
	private final static String NEW_PASSWORD_VALUE = "";
    public void run() throws MaintenanceServiceException {
        try {
            // Created directly rather than injected, and used here only to read the key setting.
            var userdataSettingsService = new UserdataSettingsServiceImpl();
            var key = userdataSettingsService.getValue("database.encryption.key");
            // Without the key no replacement value can be encrypted, so the run stops before
            // touching the database; the exception thrown here is caught below and wrapped again.
            if (key == null) {
                throw new MaintenanceServiceException(Lang.get("services.maintenance.password.no.key"));
            }

            // The setting holds Base64 text, and its decoded bytes read as UTF-8 are the
            // passphrase for both the column values and the test value.
            var password = new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);

            gr.write(() -> {
                // All statements below go through this session's raw JDBC connection, not through
                // Hibernate entities.
                final Session session = sessionFactory.getCurrentSession();
                final Connection connection = HibernateUtils.getConnection(session);

                // Passing false leaves Users.password and ADDomains.password untouched, while
                // alerter::info adapts the alerter to the SimpleLogger that the reset methods log
                // through.
                ForgetAllPasswordsOperation.resetPasswordsForLatest(connection, password, false, alerter::info);
                // Runs after the column resets so it shares their connection and the single commit
                // below.
                resetEncryptionTestValue(connection, password);

                // The explicit commit makes the cleared columns and the new test value persist
                // together, and any exception thrown earlier skips it.
                connection.commit();
            });
        } catch (Throwable t) {
        	// Catches Throwable, so errors as well as SQL and encryption exceptions from the
        	// callback reach callers as one MaintenanceServiceException.
        	throw new MaintenanceServiceException(t);
        }
    }

    private void resetEncryptionTestValue(Connection connection, String password) throws Exception {
        // Builds the test value from the same passphrase used for the column values.
        var testValue =  InsertProductConfiguration.createEncryptedTestValue(password);

        // Only the row named system.encryption.test changes, and if that row is absent the update
        // affects nothing without raising an error.
        var query = "update SETTINGS set value=? where name='system.encryption.test'";
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            stmt.setString(1, testValue);
            stmt.execute();
        }
    }

    /**
     * Base column list, where a true nullable flag writes null and false writes the encrypted
     * replacement.
     */
    private static void resetPasswordsFor6_2(Connection conn, String password, boolean resetUsersToo, SimpleLogger logger) throws SQLException, EncryptionException {
        // Computed once and reused for every column here; PBEWithSHA256And256BitAES-CBC-BC is the
        // Bouncy Castle password-based AES-256 CBC scheme, salted with the platform constant.
        byte[] empty = EncryptionUtils.encrypt(
                NEW_PASSWORD_VALUE.getBytes(StandardCharsets.UTF_8),
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                password);

        // False here means this column, and its Previous counterpart below, receive the encrypted
        // bytes.
        processColumn(conn, "vmware_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "vmware_DiscoveryItems", "passwordPrevious", false, empty, logger);
        processColumn(conn, "aws_DiscoveryItems", "accessKey", false, empty, logger);
        processColumn(conn, "aws_DiscoveryItems", "accessKeyPrevious", false, empty, logger);
        processColumn(conn, "aws_DiscoveryItems", "secretAccessKey", false, empty, logger);
        processColumn(conn, "aws_DiscoveryItems", "secretAccessKeyPrevious", false, empty, logger);
        processColumn(conn, "hyperv_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "hyperv_DiscoveryItems", "passwordPrevious", false, empty, logger);

        // True means SQL null is written and the encrypted bytes are ignored for this column.
        processColumn(conn, "Credentials", "password", true, empty, logger);
        processColumn(conn, "Credentials", "keyPassword", true, empty, logger);
        processColumn(conn, "Credentials", "privateKey", true, empty, logger);

        processColumn(conn, "BackupRepositories", "password", true, empty, logger);
        processColumn(conn, "BackupRepositories", "passwordDesired", true, empty, logger);
        processColumn(conn, "BackupRepositories", "encryptionPassword", true, empty, logger);


        // These two run only on request, and run passes false.
        if (resetUsersToo) {
            processColumn(conn, "Users", "password", true, empty, logger);
            processColumn(conn, "ADDomains", "password", true, empty, logger);
        }

        // The e-mail password lives in a Settings row rather than a column, so it is cleared
        // separately and needs no key.
        resetEmailIntegrationPassword(conn, logger);
    }

    /**
     * Resets the base set of encrypted columns and then every further column known to hold encrypted secrets.
     */
    public static void resetPasswordsForLatest(Connection conn, String password, boolean resetUsersToo, SimpleLogger logger) throws SQLException, EncryptionException {
        // Runs the base list first with the same flag, so Users.password and ADDomains.password
        // depend on resetUsersToo while Users.activeDcAppPassword below is cleared regardless.
        resetPasswordsFor6_2(conn, password, resetUsersToo, logger);

        // Encrypted again with the same inputs, since the base method's value is local to it.
        byte[] empty = EncryptionUtils.encrypt(
                NEW_PASSWORD_VALUE.getBytes(StandardCharsets.UTF_8),
                PlatformConstants.DATABASE_ENCRYPTION_SALT,
                "PBEWithSHA256And256BitAES-CBC-BC",
                password);

        // Same rule as the base list, where true writes null and false writes the encrypted value.
        processColumn(conn, "aws_RemoteNodesDeploymentInfo", "keyMaterial", true, empty, logger);
        processColumn(conn, "vmware_RemoteNodesDeploymentInfo", "password", true, empty, logger);
        processColumn(conn, "nutanix_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "nutanix_DiscoveryItems", "passwordPrevious", false, empty, logger);
        processColumn(conn, "nutanix_RemoteNodesDeploymentInfo", "password", true, empty, logger);
        processColumn(conn, "SiteRecoveryRunScriptActionDetails", "password", true, empty, logger);

        processColumn(conn, "physical_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "physical_DiscoveryItems", "passwordPrevious", false, empty, logger);
        processColumn(conn, "SiteRecoveryRunScriptActionDetails", "password", true, empty, logger);

        processColumn(conn, "RemoteNodesRuntimeInfo", "key", true, empty, logger);
        processColumn(conn, "oraclerman_DiscoveryItems", "osPassword", false, empty, logger);
        processColumn(conn, "oraclerman_DiscoveryItems", "osPasswordPrevious", false, empty, logger);
        processColumn(conn, "oraclerman_DiscoveryItems", "dbPassword", false, empty, logger);
        processColumn(conn, "oraclerman_DiscoveryItems", "dbPasswordPrevious", false, empty, logger);
        // Client identifiers are overwritten with the encrypted replacement, just as passwords
        // are.
        processColumn(conn, "office365_DiscoveryItems", "clientId", false, empty, logger);
        processColumn(conn, "office365_DiscoveryItems", "clientIdPrevious", false, empty, logger);
        processColumn(conn, "office365_DiscoveryItems", "clientSecret", false, empty, logger);
        processColumn(conn, "office365_DiscoveryItems", "clientSecretPrevious", false, empty, logger);
        processColumn(conn, "office365_DiscoveryItems", "password", true, empty, logger);
        processColumn(conn, "office365_DiscoveryItems", "passwordPrevious", true, empty, logger);
        // The whole Details column is set to null on every row of these activity tables.
        processColumn(conn, "ActivityRecovery", "Details", true, empty, logger);
        processColumn(conn, "ActivityExportBackup", "Details", true, empty, logger);
        processColumn(conn, "hpe3par_DiscoveryItems", "Password", false, empty, logger);
        processColumn(conn, "hpe3par_DiscoveryItems", "PasswordPrevious", false, empty, logger);
        processColumn(conn, "vcloud_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "vcloud_DiscoveryItems", "passwordPrevious", false, empty, logger);
        processColumn(conn, "vcloud_VirtualCenters", "password", false, empty, logger);
        processColumn(conn, "vcloud_VirtualCenters", "passwordPrevious", false, empty, logger);
        processColumn(conn, "SelfBackupOptions", "protectionPassword", false, empty, logger);

        processColumn(conn, "RemoteNodesRuntimeInfo", "keyPrevious", true, empty, logger);
        processColumn(conn, "RemoteNodesRuntimeInfo", "password", true, empty, logger);
        processColumn(conn, "UserTwoFaInfo", "secretKey", true, empty, logger);
        processColumn(conn, "UserTwoFaInfo", "qrCode", true, empty, logger);
        processColumn(conn, "UserTwoFaInfo", "backupCodes", true, empty, logger);

        processColumn(conn, "RemoteNodesRuntimeInfo", "PasswordPrevious", true, empty, logger);

        processColumn(conn, "hpenimble_DiscoveryItems", "Password", false, empty, logger);
        processColumn(conn, "hpenimble_DiscoveryItems", "PasswordPrevious", false, empty, logger);

        processColumn(conn, "nas_DiscoveryItems", "Password", true, empty, logger);
        processColumn(conn, "nas_DiscoveryItems", "PasswordPrevious", true, empty, logger);

        // These tenant JSON columns are nulled entirely on every row.
        processColumn(conn, "TenantInventoryReferences", "JsonInventoriesTemp", true, empty, logger);
        processColumn(conn, "TenantInventoryReferences", "JsonInventories", true, empty, logger);
        processColumn(conn, "TenantDrafts", "JsonInventories", true, empty, logger);
        processColumn(conn, "TenantDrafts", "JsonRepositories", true, empty, logger);
        processColumn(conn, "TenantDrafts", "JsonNewUsernames", true, empty, logger);
        processColumn(conn, "TenantDrafts", "JsonNewEmails", true, empty, logger);

        processColumn(conn, "wasabi_DiscoveryItems", "accessKey", false, empty, logger);
        processColumn(conn, "wasabi_DiscoveryItems", "accessKeyPrevious", false, empty, logger);
        processColumn(conn, "wasabi_DiscoveryItems", "secretAccessKey", false, empty, logger);
        processColumn(conn, "wasabi_DiscoveryItems", "secretAccessKeyPrevious", false, empty, logger);

        processColumn(conn, "backblaze_DiscoveryItems", "accessKey", false, empty, logger);
        processColumn(conn, "backblaze_DiscoveryItems", "accessKeyPrevious", false, empty, logger);
        processColumn(conn, "backblaze_DiscoveryItems", "secretAccessKey", false, empty, logger);
        processColumn(conn, "backblaze_DiscoveryItems", "secretAccessKeyPrevious", false, empty, logger);

        processColumn(conn, "azure_DiscoveryItems", "clientId", false, empty, logger);
        processColumn(conn, "azure_DiscoveryItems", "clientIdPrevious", false, empty, logger);
        processColumn(conn, "azure_DiscoveryItems", "clientSecret", false, empty, logger);
        processColumn(conn, "azure_DiscoveryItems", "clientSecretPrevious", false, empty, logger);

        processColumn(conn, "MSPs", "Password", false, empty, logger);

        // Certificates.Certificate receives the encrypted replacement on every row.
        processColumn(conn, "Certificates", "Certificate", false, empty, logger);
        processColumn(conn, "s3Compatible_DiscoveryItems", "accessKey", false, empty, logger);
        processColumn(conn, "s3Compatible_DiscoveryItems", "accessKeyPrevious", false, empty, logger);
        processColumn(conn, "s3Compatible_DiscoveryItems", "secretAccessKey", false, empty, logger);
        processColumn(conn, "s3Compatible_DiscoveryItems", "secretAccessKeyPrevious", false, empty, logger);

        processColumn(conn, "netapp_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "netapp_DiscoveryItems", "passwordPrevious", false, empty, logger);

        processColumn(conn, "proxmox_DiscoveryItems", "password", false, empty, logger);
        processColumn(conn, "proxmox_DiscoveryItems", "passwordPrevious", false, empty, logger);

        processColumn(conn, "ActivityBmr", "details", false, empty, logger);

        processColumn(conn, "ActivityBmr", "details", false, empty, logger);

        // Salt, iv and hash of savepoint encryption all receive the same encrypted bytes.
        processColumn(conn, "SavepointEncryptionOptions", "salt", false, empty, logger);
        processColumn(conn, "SavepointEncryptionOptions", "iv", false, empty, logger);
        processColumn(conn, "SavepointEncryptionOptions", "hash", false, empty, logger);
        processColumn(conn, "aws_EncryptionSettings", "kmsKey", false, empty, logger);
        processColumn(conn, "JobOptions", "KmsKey", true, empty, logger);

        // Not guarded by resetUsersToo, so run clears it as well.
        processColumn(conn, "Users", "activeDcAppPassword", true, empty, logger);
    }

    private static void resetEmailIntegrationPassword(Connection conn, SimpleLogger logger) throws SQLException {
        logger.log("processing " + "Settings" + "->" + "system.email.pass");
        // In ICU MessageFormat a doubled apostrophe yields one literal quote, giving update
        // Settings set value = null where name = 'system.email.pass'.
        var query = MessageFormat.format("update {0} set value = null where name = ''{1}''", "Settings",
                "system.email.pass");
        var stmt = conn.prepareStatement(query);
        stmt.execute();
        stmt.close();
    }

    /**
     * Shared update step, in which table and column go into the SQL text and only the value is
     * bound, so both names must be fixed identifiers from code.
     */
    private static void processColumn(Connection conn, String table, String column, boolean nullable, byte[] newValue, SimpleLogger logger) throws SQLException {
        logger.log("processing " + table + "->" + column);
        // For example ("Credentials", "password") gives update Credentials set password = ? where
        // true, and where true selects every row.
        String query = MessageFormat.format("update {0} set {1} = ? where true", table, column);
        var stmt = conn.prepareStatement(query);
        // JDBC setBytes with null binds SQL NULL, which is how nullable columns end up cleared.
        stmt.setBytes(1, nullable ? null : newValue);
        // A missing table or column makes execute throw SQLException, which aborts the whole reset
        // before the commit in run.
        stmt.execute();
        stmt.close();
    }
}
