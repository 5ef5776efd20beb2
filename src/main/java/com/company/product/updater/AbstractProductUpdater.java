/*
 * Brings the master database up to date before the application starts, in a fixed order. It waits
 * until the database is reachable and not used by another running product, rejects an incompatible
 * database, cleans up the master tenant, then runs Liquibase change logs inside runCustomUpdate,
 * with the initial log first only for an empty database. Applied change sets are counted in
 * ProductUpdateState, which is always finished at the end. Finally it saves the product
 * configuration and reports whether the stored version differed from the running one.
 */
package com.company.product.updater;

import com.company.product.services.i18n.Lang;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.ResultSet;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Brings the master database up to date at startup, before the application starts: it waits for
 * the database, makes sure no other product uses it and that it is compatible, cleans it up, runs
 * the change logs (the initial one first when the database is empty), then saves the product's
 * configuration and tells whether the product was updated.
 */
public abstract class AbstractProductUpdater {

    /**
     * Uses the Main logger, so update messages appear with the application's startup log.
     */
    private static final Logger LOGGER = LogManager.getLogger("Main");
    /**
     * Pause between checks while waiting for the database, five seconds.
     */
    private static final long WAIT_MILLIS = 5000L;

    protected final DatabaseManagementService databaseManagementService;

    protected AbstractProductUpdater(DatabaseManagementService databaseManagementService) {
        this.databaseManagementService = databaseManagementService;
    }

    /**
     * Subclasses decide tenant handling; the result is passed to getConfigurationFor for the
     * master tenant.
     */
    protected abstract boolean isMasterTenant(String tid);

    protected abstract UpdaterInitialInfo getInitialInfo();

    protected abstract void setProductUpdated(boolean updated, String previousVersion);

    protected abstract boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException;

    /**
     * False while another product uses the database.
     */
    protected abstract boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException;

    protected abstract boolean checkCompatibleDatabase() throws DatabaseManagementServiceException;

    protected abstract void saveProductConfiguration() throws DatabaseManagementServiceException;

    protected abstract void cleanupDatabase(String tid) throws DatabaseManagementServiceException;

    protected abstract void updateDatabaseConfigurationIfNeeded();

    /**
     * Runs the update; a failure stops the startup.
     */
    public void checkAndUpdate() {
        try {
            // Runs first, so every later connection check uses the adjusted configuration.
            updateDatabaseConfigurationIfNeeded();
            UpdaterInitialInfo info = getInitialInfo();
            String masterTid = info.getMasterTid();

            // Retries with no limit; only an interrupt or an exception from the check ends the
            // wait early.
            while (!isDatabaseConnectionValid()) {
                log("The database cannot be reached, waiting.");
                sleep();
            }
            // Also waits with no limit while the check returns false, which means another product
            // holds the database.
            while (!checkDatabaseBeingUsed()) {
                log("The database is used by another running product, waiting.");
                sleep();
            }
            // Incompatibility is not retried: startup stops with the product name and version in
            // the message.
            if (!checkCompatibleDatabase()) {
                throw new IllegalStateException("The database is not compatible with " + info.getProductVersion().getProductName()
                        + " " + info.getProductVersion().getVersion());
            }

            // Cleanup runs before any change log, on the master tenant only.
            cleanupDatabase(masterTid);

            DatabaseConfiguration configuration = databaseManagementService.getConfigurationFor(masterTid, isMasterTenant(masterTid));
            // A one-element array, because the lambda can only capture effectively final locals
            // but must hand the version back.
            String[] previousVersion = new String[1];
            databaseManagementService.runCustomUpdate(configuration, null, info.getHibernateConfigPath(), connection -> {
                // The version is read only from a database that is not empty; an empty one has no
                // stored version, so it counts as a fresh install.
                boolean empty = databaseManagementService.checkDatabaseEmpty(connection, info.getCheckInitializedQuery());
                if (!empty) {
                    previousVersion[0] = readProductVersion(connection);
                }
                // An empty database gets the initial change log before the master one; otherwise
                // only the master log runs.
                update(connection, empty ? info.getInitialChangelogPath() : null, info.getMasterChangelogPath());
            });

            // The configuration is saved only after all changes applied without error.
            saveProductConfiguration();

            String current = info.getProductVersion().getVersion();
            // Example: stored version 2.0 and running version 2.1 give updated true; a missing
            // stored version, or equal versions, give false.
            boolean updated = previousVersion[0] != null && !previousVersion[0].equals(current);
            if (updated) {
                log("The product was updated from " + previousVersion[0] + " to " + current + ".");
            }
            // The previous version is passed only when the product was updated, otherwise null.
            setProductUpdated(updated, updated ? previousVersion[0] : null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("The database update failed", e);
        } finally {
            // Runs on success and failure alike, so the update state never stays open.
            ProductUpdateState.finish();
        }
    }

    private static String readProductVersion(Connection connection) {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select VALUE from SETTINGS where NAME = 'system.product.version'")) {
            // Only the first row counts; no row gives null, like a failed query.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            // a database made before the version was stored
            return null;
        }
    }

    /**
     * Runs the initial change log (when given), then the main one, counting the applied change
     * sets for {@link ProductUpdateState}.
     */
    private void update(Connection connection, String initialChangelog, String masterChangelog) throws Exception {
        // Both change logs share this database wrapper and so the same connection.
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
        Liquibase initial = initialChangelog == null ? null : new Liquibase(initialChangelog, new ClassLoaderResourceAccessor(), database);
        Liquibase master = new Liquibase(masterChangelog, new ClassLoaderResourceAccessor(), database);
        // Counts the unrun change sets of both logs before anything runs, so progress can be shown
        // against a fixed total.
        int planned = (initial == null ? 0 : initial.listUnrunChangeSets(new Contexts(), new LabelExpression()).size())
                + master.listUnrunChangeSets(new Contexts(), new LabelExpression()).size();
        // With nothing to apply, no progress is started and nothing is logged.
        if (planned == 0) {
            return;
        }
        log("Applying " + planned + " database changes.");
        // Must come before the updates, as the listener below reports each change set against this
        // total.
        ProductUpdateState.start(planned);
        AbstractChangeExecListener listener = new AbstractChangeExecListener() {
            @Override
            public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database db,
                            liquibase.changelog.ChangeSet.ExecType execType) {
                // Called once for each change set Liquibase runs, in either log.
                ProductUpdateState.performed();
            }
        };
        // The initial log runs first, so the master log applies its changes on top of the initial
        // schema.
        if (initial != null) {
            initial.setChangeExecListener(listener);
            initial.update(new Contexts(), new LabelExpression());
        }
        master.setChangeExecListener(listener);
        master.update(new Contexts(), new LabelExpression());
        log("The database changes are applied.");
    }

    private static void sleep() {
        try {
            Thread.sleep(WAIT_MILLIS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so code higher up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    /**
     * Writes a line of the update's log.
     */
    protected void log(String message) {
        // Written both to the log and to standard output, so the messages show even before logging
        // is set up.
        LOGGER.info(message);
        System.out.println(message);
    }

    /**
     * Writes the message of the key (or the text, when it is no key) to the update's log.
     */
    protected void logl7(String keyOrText, Object... args) {
        // Text containing a space is logged as it is and its arguments are ignored; anything else
        // is looked up as a key through Lang.get with the arguments.
        log(keyOrText.contains(" ") ? keyOrText : Lang.get(keyOrText, args));
    }
}
