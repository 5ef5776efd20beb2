/*
 * Migration module that exports and imports the product databases inside a migration zip bundle.
 * getDatabaseConfigurations decides which databases are involved, and estimateSize,
 * collectExportData and exportTo all build on that choice. collectExportData stores the
 * configuration list in the call state, and exportTo reads it back from there, so the state passed
 * to exportTo must come from collectExportData. Embedded H2 files are copied into the zip
 * directly, while external databases pass through a temporary dump folder. On import, validate
 * rejects a bundle whose multitenancy flag differs from the current mode, and importFrom restores
 * each tenant named in the bundle, upgrades its schema and then closes all other databases.
 */
package com.company.product.services.multitenancy.migration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.database.DatabaseControlService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.interfaces.AbstractProductMigration;
import com.company.product.services.util.maintenance.core.interfaces.ExportBundleInvalidException;
import com.company.product.services.util.maintenance.core.interfaces.MigrationCallState;
import com.company.product.services.util.maintenance.core.model.ExportBundleMetadata;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DatabaseMigrationService extends AbstractProductMigration {
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private DatabaseControlService databaseControlService;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    
    /**
     * Key under which the database configuration list is kept in the migration call state.
     */
    private static final String CONFIG_ENTRY = "config";

    @Override
    public BigInteger estimateSize() throws IOException {
        try {
            List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();

            BigInteger totalSize = BigInteger.valueOf(0);

            // only embedded databases are counted; the size of an external database is not known here
            for (DatabaseConfiguration dc : databaseConfigurationList) {
                if (dc.isEmbedded()) {
                    File file = dc.getH2DatabaseFile();
                    // Sums the H2 file lengths, so two embedded databases of 10 MB and 5 MB give
                    // 15 MB; per java.io.File, a missing file adds 0.
                    totalSize = totalSize.add(BigInteger.valueOf(file.length()));
                }
            }

            return totalSize;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public MigrationCallState collectExportData() throws IOException {
        try {
            List<DatabaseConfiguration> databaseConfigurationList = getDatabaseConfigurations();
            MigrationCallState state = new MigrationCallState();
            state.getStateEntries().put(CONFIG_ENTRY, databaseConfigurationList);
            return state;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    @Override
    public void exportTo(ZipOutputStream zos, MigrationCallState state) throws Exception {
        // This list is the one collectExportData put under CONFIG_ENTRY; another state would lack
        // the entry.
        List<DatabaseConfiguration> databaseConfigurationList = (List<DatabaseConfiguration>) state.getStateEntries().get(CONFIG_ENTRY);

        for (DatabaseConfiguration dc : databaseConfigurationList) {
            if (dc.isEmbedded()) {
                File file = dc.getH2DatabaseFile();
                String tid = dc.getTid();
                // Each tenant's data goes under its own path in the zip, derived from the tenant
                // id, and importTenant reads it back from the same path.
                String path = getTargetPath(tid);

                ZipUtils.addFileToZip(zos, file, path, null, null, false);
            } else {
                //dump the external database into a folder and put its files into the zip
                String tid = dc.getTid();

                String pathInZip = getTargetPath(tid);
                // A relative folder resolved against the working directory and reused for every
                // external tenant, so it is emptied before each dump and removed afterwards.
                String path = "externaldbdump";
                File folder = new File(path);

                if (!folder.exists()) {
                    folder.mkdir();
                } else {
                    FileUtils.cleanDirectory(folder);
                }

                try {
                    externalDatabaseService.exportDatabase(path, tid);

                    File filesDir = new File(path);
                    if (!filesDir.exists() || !filesDir.isDirectory() || !filesDir.canRead()) {
                        // If the dump left no readable folder, this tenant is skipped without an
                        // error; the finally block still deletes the folder.
                        continue;
                    }

                    Collection<File> files = FileUtils.listFiles(filesDir, null, true);
                    if (!files.isEmpty()) {
                        // Files are listed recursively with no extension filter and added under
                        // the tenant's zip path.
                        ZipUtils.addFilesToZip(zos, files, pathInZip, null, true, false);
                    }
                } finally {
                    FileUtils.deleteDirectory(folder);
                }
            }
        }
    }

    @Override
    public void validate(ZipFile zipFile, ExportBundleMetadata metadata) throws ExportBundleInvalidException {
        // The bundle must match the current mode. For example, a multitenant server given a bundle
        // exported without multitenancy fails with the not-mt message, and the reverse case fails
        // with the mt message.
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();

        if (isMtEnabled) {
            if (!metadata.getMtEnabled()) {
                throw new ExportBundleInvalidException(Lang.get("services.migration.database.invalid.not.mt"));
            }
        } else {
            if (metadata.getMtEnabled()) {
                throw new ExportBundleInvalidException(Lang.get("services.migration.database.invalid.mt"));
            }
        }
    }

    @Override
    public void importFrom(ZipFile zipFile, ExportBundleMetadata metadata) {
        // The tenant list comes from the bundle metadata, not from the local configuration.
        List<String> tenants = metadata.getTenantsPresent();

        for (String tid : tenants) {
            // importTenant catches and logs its own errors, so one failing tenant does not stop
            // the others.
            importTenant(zipFile, tid, metadata);
        }

        //closing all databases except those listed
        databaseControlService.closeAllDatabaseExcept(tenants);
    }

    private void importTenant(ZipFile zipFile, String tid, ExportBundleMetadata metadata) {
        try {
        		// Whether the database is embedded or external is decided by the local
        		// configuration, while the type used to pick the integration comes from the
        		// bundle. A missing type defaults to INTERNAL, and an unknown name makes valueOf
        		// throw, which aborts this tenant and is only logged.
        		DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
        		CommonConstants.DATABASE_TYPE  databaseType = metadata.getDatabaseType() == null ? CommonConstants.DATABASE_TYPE.INTERNAL : CommonConstants.DATABASE_TYPE.valueOf(metadata.getDatabaseType());
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(databaseType);
            //Make sure we have closed the database in order to be able to overwrite db files
            databaseControlService.closeDatabase(tid);
            if (dc.isEmbedded()) {
                File currentDb = dc.getH2DatabaseFile();
                String fileName = currentDb.getName();
                ZipEntry migrationDb = getEntry(zipFile, tid, fileName);
                // Overwrites the current H2 file with the bundle entry of the same file name under
                // the tenant's path.
                ZipUtils.extractFile(zipFile, migrationDb, currentDb);

            } else {
                //extract the dump into a folder and import it into the external database
                File folder = new File("externaldbdump");

                if (!folder.exists()) {
                    folder.mkdir();
                } else {
                    FileUtils.cleanDirectory(folder);
                }

                try {
                    String migrationDb = getTargetPath(tid);
                    ZipUtils.extractDirectory(zipFile, migrationDb, folder);
                    // Uses the same dump folder name as the export and removes the folder even
                    // when the import throws.
                    externalDatabaseService.importDatabase("externaldbdump", tid);
                } finally {
                    FileUtils.deleteDirectory(folder);
                }
            }

            //Make sure db structure is up to date.
            dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            // The configuration is read again after the restore, and the Liquibase scripts bring
            // the restored schema up to the current build, with update changesets tracked.
            RunScriptsRequest request = new RunScriptsRequest()
                    .setDc(dc)
                    .setTrackUpdateChangesets(true)
                    .setConfigPath("config/updater.hibernate.cfg.xml")
                    .setEmptyCheckQuery("select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'")
                    .setCurrentBuild(VersionService.getProductVersion().getBuild())
                    .setInitialDbSchemaPath("database-migration/db-initial-3.0.0.xml")
                    .setChangelogDbSchemaPath("database-migration/db-changelog-master.xml");

            databaseManagementService.runLiquibaseScripts(request);

            // Only restoring the master tenant switches the session factory, on the integration
            // chosen by the bundle's database type.
            if (MultitenancyInfoService.isMasterTenant(tid)) {
                integration.switchSessionFactory();
            }
        } catch (Exception e) {
            // Errors are logged rather than rethrown, so importFrom cannot tell whether this
            // tenant was restored.
            alerter.error(e);
        }
    }

    /**
     * With multitenancy on, a master tenant gets every tenant plus the master, and any other
     * tenant gets only itself, flagged as non-master. Without multitenancy there is a single
     * configuration, for tenant id "0" flagged as master.
     */
    private List<DatabaseConfiguration> getDatabaseConfigurations() {
        boolean isMasterTenant = MultitenancyInfoService.isMasterTenant();
        boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();

        List<DatabaseConfiguration> databaseConfigurationList = new ArrayList<>();

        if (isMtEnabled) {
            if (isMasterTenant) {
                //we export all tenants and the master one
                Map<String, TenantInfo> allTenants = multitenancyInfoService.getTenantsWithMaster();

                for (TenantInfo ti : allTenants.values()) {
                    databaseConfigurationList.add(databaseManagementService.getConfigurationFor(ti.getIdentifier(), ti.isMasterTenant()));
                }
            } else {
                //we export only the current tenant
                databaseConfigurationList.add(databaseManagementService.getConfigurationFor(MultitenancyInfoService.getTenantIdentifier(), false));
            }
        } else {
            databaseConfigurationList.add(databaseManagementService.getConfigurationFor("0", true));
        }

        return databaseConfigurationList;
    }

    @Override
    public String getModuleName() {
        // Name under which this module's data is identified in the migration bundle.
        return "database-settings";
    }
}
