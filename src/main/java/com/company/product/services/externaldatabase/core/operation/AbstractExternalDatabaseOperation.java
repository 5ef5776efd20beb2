/*
 * Holds what the database switch and migration operations share: one static lock, one static state
 * object that every subclass reads and changes, the injected services they call, and helpers they
 * use around a move. A subclass takes LOCK, checks the state and marks it RUNNING, then calls
 * stopAllActivities and buildDatabaseUrl. If the change fails, it calls restoreDatabaseSettings
 * with the configuration it read before starting. Because LOCK and stateHolder are static, every
 * instance of every subclass sees the same state, so only one switch or migration can be marked
 * RUNNING at a time.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the operations that move the product to another database share: the services they use,
 * and the one state of the switch or migration under way, guarded by one lock.
 */
public abstract class AbstractExternalDatabaseOperation {

    /**
     * Static, so one monitor serializes all subclass instances; stateHolder is read and changed
     * while holding it, so checking the state and moving it to RUNNING cannot interleave with
     * another operation doing the same.
     */
    protected static final Object LOCK = new Object();

    /** The state of the last switch or migration; ABSENT until one runs. */
    protected static final AtomicReference<SwitchDatabaseState> stateHolder =
            new AtomicReference<>(new SwitchDatabaseState().setState(SwitchDatabaseState.STATE.ABSENT));

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected SelfBackupService selfBackupService;

    @Autowired
    protected DatabaseManagementService databaseManagementService;

    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    @Autowired
    protected MultitenancyService multitenancyService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected ActivityService activityService;

    /** Milliseconds to wait for the running activities to stop. */
    protected static final long TIMEOUT_WAIT_ACTIVITIES_STOPPED = 5 * 60 * 1000;

    /** Where the tables are dumped to CSV files while they move. */
    protected static final String DUMP_FOLDER = "externaldbdump"; //no_translate

    /**
     * Returns the live shared state object itself, so a caller who keeps it sees later changes
     * made by a running operation; the lock only orders this read against those writes.
     */
    public SwitchDatabaseState getSwitchDatabaseState() {
        synchronized (LOCK) {
            return stateHolder.get();
        }
    }

    /**
     * The JDBC URL of the database on the server; without a name, the URL of the server itself.
     */
    protected String buildDatabaseUrl(CommonConstants.DATABASE_TYPE type, String host, Integer port, @N String databaseName) {
        String jdbcTemplateUrl = StringUtils.isEmpty(databaseName) ? "jdbc:postgresql://{0}:{1}/" //no_translate
                : "jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&amp;characterEncoding=UTF-8"; //no_translate
        // Only POSTGRESQL produces a URL; every other type throws IllegalArgumentException.
        switch (type) {
            case POSTGRESQL:
                // String.valueOf keeps MessageFormat from applying number grouping, so port 5432
                // stays "5432" rather than "5,432"; a null port becomes the text "null".
                return MessageFormat.format(jdbcTemplateUrl, host, String.valueOf(port), databaseName);
            default:
                throw new IllegalArgumentException("Not supported: " + type); //no_translate
        }
    }

    /**
     * Empties the dump folder, creating it when missing.
     */
    protected void clearDumpFolder() throws IOException {
        // A relative path, so it is resolved against the working directory of the process.
        File folder = new File(DUMP_FOLDER);
        if (folder.isDirectory()) {
            // Keeps the folder itself and deletes only its contents; if a plain file has the
            // folder's name, forceMkdir below fails with an IOException.
            FileUtils.cleanDirectory(folder);
        } else {
            FileUtils.forceMkdir(folder);
        }
    }

    /**
     * Puts the database settings back as they were before the operation.
     */
    protected void restoreDatabaseSettings(DatabaseConfiguration dc) throws DatabaseManagementServiceException {
        // Copies every field of the saved configuration into the request, so the settings return
        // to exactly what was read before the change.
        databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(dc.getDriverClass(),
                dc.getDialect(), dc.getUrl(), dc.getDatabasePath(), dc.getUser(), dc.getPassword()));
    }

    /**
     * Asks every running activity to stop, since the database is about to change, and waits for
     * them; true when none runs any more.
     */
    protected boolean stopAllActivities() {
        try {
            // The stop signal is sent only once; activities that start afterwards are not
            // signalled, but they are still counted by the polling below.
            activityService.sendStopSignalToAllActivities(ActivityConstants.STOP_REASON.SWITCH,
                    Lang.get("services.externaldatabase.activity.stop.reason"));
            boolean isStoppedAll = activityService.countActivitiesRunning() == 0;
            final long start = System.currentTimeMillis();
            // Polls once a second until no activity runs or five minutes have passed; because the
            // sleep comes before the count, the last count can happen up to about a second after
            // the limit.
            while (!isStoppedAll && System.currentTimeMillis() - start <= TIMEOUT_WAIT_ACTIVITIES_STOPPED) {
                Thread.sleep(1000);
                isStoppedAll = activityService.countActivitiesRunning() == 0;
            }
            return isStoppedAll;
        } catch (Throwable t) {
            // Any Throwable, including an interrupted sleep, is reported and turned into false,
            // which callers treat as activities still running.
            alerter.error(t);
            return false;
        }
    }
}
