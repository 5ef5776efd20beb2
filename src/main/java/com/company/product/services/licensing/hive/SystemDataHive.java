/*
 * Persists a small licensing state as a Java properties file outside the database and reads it
 * back as a HiveLicensingState. save takes the values of a LicensingState and writes each present
 * one under its fixed key; it always writes the restore counter. load turns those keys back into a
 * state, so a value that was absent at save comes back null. Both methods are synchronized on the
 * instance and share the one file, so within one instance a load never overlaps a save.
 */
package com.company.product.services.licensing.hive;

import com.company.product.services.licensing.core.model.LicensingState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Keeps the master's licensing state outside the database, in a file of the userdata folder, so
 * that the time worked under a trial license and the restore counter survive a new or restored
 * database.
 */
@Component
public class SystemDataHive {

    /**
     * This path is relative, so the file lands under the userdata folder of the process working
     * folder.
     */
    static final String HIVE_FILE = "userdata/licensing.hive";

    /**
     * These key names are the file format. Renaming one makes files written earlier read as if
     * that value had never been saved.
     */
    private static final String LICENSE_UUID = "licenseUuid";
    private static final String INSTALL_DATE = "installDate";
    private static final String TIME_WORKED = "timeWorked";
    private static final String RESTORE_COUNTER = "restoreCounter";

    private final File file;

    public SystemDataHive() {
        this(new File(HIVE_FILE));
    }

    /**
     * This constructor takes any file, so the hive can live somewhere other than HIVE_FILE.
     */
    SystemDataHive(File file) {
        this.file = file;
    }

    /**
     * The state kept in the hive; an empty state when nothing was kept yet.
     */
    public synchronized HiveLicensingState load() throws IOException {
        HiveLicensingState state = new HiveLicensingState();
        // A missing file, or a directory in its place, gives an empty state: no UUID, install date
        // or time worked, and a restore counter of 0.
        if (!file.isFile()) {
            return state;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // The install date is stored as epoch milliseconds, so installDate=1000 loads as new
        // DateTime(1000L). A value that is not a number throws NumberFormatException instead of
        // giving an empty state.
        String installDate = properties.getProperty(INSTALL_DATE);
        String timeWorked = properties.getProperty(TIME_WORKED);
        String restoreCounter = properties.getProperty(RESTORE_COUNTER);
        return state.setLicenseUuid(properties.getProperty(LICENSE_UUID))
                .setInstallDate(installDate == null ? null : new DateTime(Long.parseLong(installDate)))
                .setTimeWorked(timeWorked == null ? null : Long.valueOf(timeWorked))
                .setRestoreCounter(restoreCounter == null ? 0 : Integer.parseInt(restoreCounter));
    }

    public synchronized void save(LicensingState licensingState) throws IOException {
        Properties properties = new Properties();
        if (licensingState.getLicense() != null && licensingState.getLicense().getUuid() != null) {
            properties.setProperty(LICENSE_UUID, licensingState.getLicense().getUuid());
        }
        if (licensingState.getLicenseInstallDate() != null) {
            properties.setProperty(INSTALL_DATE, String.valueOf(licensingState.getLicenseInstallDate().getMillis()));
        }
        if (licensingState.getTimeWorkedMillis() != null) {
            properties.setProperty(TIME_WORKED, String.valueOf(licensingState.getTimeWorkedMillis()));
        }
        // The restore counter is written even when it is zero. An absent license UUID, install
        // date or time worked is left out of the file.
        properties.setProperty(RESTORE_COUNTER, String.valueOf(licensingState.getRestoreCounter()));
        // Taking the absolute form gives a bare relative file name a parent folder. A folder that
        // can't be created stops the save before the existing file is opened for writing.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // Each save rewrites the whole file, so keys from an earlier save that are absent now
        // disappear.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
    }
}
