/*
 * Migration module that carries the userdata and transporter files between installations through
 * an export bundle, acting only on the master tenant. Export copies config.properties, the
 * optional CA certificate and the two transporter files into the zip; validate checks that the
 * bundle holds a master-tenant config whose embedded-database setting matches the current
 * installation. Import extracts the certificates first, then the config, reloads
 * UserdataSettingsServiceImpl, restores the current database settings over the imported ones and
 * runs two update steps. Certificate failures are only reported, while config failures abort the
 * import.
 */
package com.company.product.services.settings.core.migration;

import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.updates.Update_601_to_610;
import com.company.product.updater.updates.Update_620_to_700;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class UserdataMigrationService extends AbstractProductMigration {
    /**
     * Receives the errors this module reports instead of throwing them.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;
    /**
     * Supplies the database path and configuration, and applies the database settings overwrite
     * and the updates.
     */
    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Override
    public BigInteger estimateSize() throws IOException {
        // Other tenants contribute nothing to the estimate.
        if (!MultitenancyInfoService.isMasterTenant()) return BigInteger.ZERO;

        File config = new File("userdata" + File.separator + "config.properties");
        File caCertFile = new File("userdata" + File.separator + "CA-Certificate.pem");
        // Only config.properties and the CA certificate are counted: 1200 and 800 bytes give 2000,
        // the config alone gives 1200, and no config gives 0 even if the certificate exists.
        return BigInteger.valueOf(config.exists() ? caCertFile.exists() ? config.length() + caCertFile.length() : config.length() : 0L);
    }

    @Override
    public MigrationCallState collectExportData() throws IOException {
        return null;    // nothing to collect
    }

    @Override
    public void exportTo(ZipOutputStream zos, MigrationCallState state) throws IOException {
        if (!MultitenancyInfoService.isMasterTenant()) return;

        File configFile = new File("userdata" + File.separator + "config.properties");
        ZipUtils.addFileToZip(zos, configFile, getTargetPath("0"), null, null, false);

        // Only the CA certificate is checked for existence before it is added.
        File caCertFile = new File("userdata" + File.separator + "CA-Certificate.pem");
        if (caCertFile.exists()) {
            ZipUtils.addFileToZip(zos, caCertFile, getTargetPath("0"), null, null, false);
        }

        File certificateFile = new File("transporter" + File.separator + "certificate.pem");
        ZipUtils.addFileToZip(zos, certificateFile, getTargetPath("0"), null, null, false);

        File bhsvcIdFile = new File("transporter" + File.separator + "bhsvc.id");
        ZipUtils.addFileToZip(zos, bhsvcIdFile, getTargetPath("0"), null, null, false);
    }

    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
        if (!MultitenancyInfoService.isMasterTenant()) return;

        String masterTenantTid = null;
        // Picks the first tenant id in the bundle that MultitenancyInfoService reports as master.
        for (String tid : metadata.getTenantsPresent()) {
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                masterTenantTid = tid;
                break;
            }
        }
        if (masterTenantTid == null) {
            throw new ExportBundleInvalidException(Lang.get("services.migration.userdata.no.mt"));
        }

        ZipEntry migrationConfigFile = getEntry(zipFile, masterTenantTid, "config.properties");
        if (migrationConfigFile == null) {
            throw new ExportBundleInvalidException(Lang.get("services.migration.userdata.no.config"));
        }

        // Stays false if anything below throws, so an unreadable config or a failed database check
        // also fails validation after the error is reported.
        boolean isSupport = false;
        boolean currentIsEmbedded = false;
        try {
            currentIsEmbedded = DatabaseConfiguration.isEmbedded("0", true, databaseManagementService.getDatabasePath());

            Properties props = new Properties();
            try (InputStream stream = zipFile.getInputStream(migrationConfigFile)) {
                props.load(stream);
            }
            // The bundle counts as embedded when its config sets a non-empty database.path.
            boolean isEmbedded = StringUtils.isNotEmpty(props.getProperty("database.path"));

            isSupport = currentIsEmbedded == isEmbedded;
        } catch (Exception e) {
            alerter.error(e);
        }

        if (!isSupport) {
            // The message is chosen by the current installation's database type, not the bundle's.
            throw new ExportBundleInvalidException(currentIsEmbedded
                            ? Lang.get("services.migration.database.invalid.target.database.type1")
                            : Lang.get("services.migration.database.invalid.target.database.type2"));
        }
    }

    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
        if (!MultitenancyInfoService.isMasterTenant()) return;

        // Certificates go first; their errors are reported and the config import still runs.
        importSslCertificates(zipFile);

        importProductConfigurationFile(zipFile);
    }

    private void importProductConfigurationFile(ZipFile zipFile) {
        try {
            // Captured before the imported config replaces the file and setup reloads it, so the
            // current database settings can be restored afterwards.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);

            ZipEntry migrationConfigFile = getEntry(zipFile, "0", "config.properties");
            // extract and rewrite configuration file
            File configFile = new File("userdata" + File.separator + "config.properties");
            ZipUtils.extractFile(zipFile, migrationConfigFile, configFile);

            // Reloads the config map, locale and maintenance state from the extracted file.
            UserdataSettingsServiceImpl.setup();

            // keep the current database settings instead of the imported ones
            databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(dc.getDriverClass(), dc.getDialect(), dc.getUrl(), dc.getDatabasePath(), dc.getUser(), dc.getPassword()));

            // Runs the two update steps, in this order, after the current database settings have
            // been restored.
            new Update_601_to_610().doUpdate(databaseManagementService);
            new Update_620_to_700().doUpdate(databaseManagementService);

            try {
                // A failure here is reported but does not fail the import.
                CommonUtils.setupDatabaseEncryptionPassword();
            } catch (Exception e) {
                alerter.error(e);
            }
        } catch (Exception e) {
            // Any earlier failure skips the remaining steps and fails the import. Files already extracted stay on disk.
            alerter.error(e);
            throw new IllegalStateException(e);
        }
    }

    private void importSslCertificates(ZipFile zipFile) {
        try {
            // Each file is optional in the bundle and is written to its local path only when its
            // entry exists.
            ZipEntry transporterCertificateFile = getEntry(zipFile, "0", "certificate.pem");
            if (transporterCertificateFile != null) {
                // extract transporter certificate file
                File certificateFile = new File("transporter" + File.separator + "certificate.pem");
                ZipUtils.extractFile(zipFile, transporterCertificateFile, certificateFile);
            }

            ZipEntry transporterBhsvcIdFile = getEntry(zipFile, "0", "bhsvc.id");
            if (transporterBhsvcIdFile != null) {
                // extract transporter id file
                File bhsvcIdFile = new File("transporter" + File.separator + "bhsvc.id");
                ZipUtils.extractFile(zipFile, transporterBhsvcIdFile, bhsvcIdFile);
            }

            ZipEntry directorCaCertFile = getEntry(zipFile, "0", "CA-Certificate.pem");
            if (directorCaCertFile != null) {
                // extract director certificate file
                File caCertFile = new File("userdata" + File.separator + "CA-Certificate.pem");
                ZipUtils.extractFile(zipFile, directorCaCertFile, caCertFile);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    @Override
    public String getModuleName() {
        return "userdata-settings";
    }
}
