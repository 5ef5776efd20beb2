/*
 * Gives the shared updater behaviour and leaves each platform to supply the command line and the
 * null device. upgrade returns once the process has started, without waiting for it; cleanup
 * empties the downloads folder; and dumpLog copies the installer's log into the application log.
 * Both paths are relative, so they resolve against the working directory.
 */
package com.company.product.services.autoupdate.core.updater;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the installer as a process of its own, which outlives this service, with its output
 * appended to the updater log.
 */
public abstract class AbstractUpdaterService implements UpdaterService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractUpdaterService.class);

    /** The command line that starts the installer file. */
    protected abstract List<String> command(File updaterFile);

    @Override
    public void upgrade(File updaterFile) throws IOException {
        // Opened in append mode, so output from earlier runs stays and dumpLog shows all of it.
        File log = new File(UPDATER_LOG);
        LOGGER.info("Starting the product installer {}", updaterFile.getAbsolutePath()); //no_translate
        // Merging stderr into stdout keeps both in order in one file. Input comes from the null
        // device, so the installer never waits on stdin.
        new ProcessBuilder(command(updaterFile))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .redirectInput(ProcessBuilder.Redirect.from(nullDevice()))
                .start();
    }

    protected abstract File nullDevice();

    @Override
    public void cleanup() {
        File folder = new File(UPDATES_FOLDER);
        try {
            if (folder.isDirectory()) {
                // Removes only the contents and keeps the folder; a missing folder is skipped
                // without error.
                FileUtils.cleanDirectory(folder);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot clean {}: {}", folder.getAbsolutePath(), e.getMessage()); //no_translate
        }
    }

    @Override
    public void dumpLog() {
        File log = new File(UPDATER_LOG);
        if (!log.isFile()) {
            LOGGER.info("The product installer left no log"); //no_translate
            return;
        }
        try {
            LOGGER.info("Product installer log:\n{}", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)); //no_translate
        } catch (IOException e) {
            LOGGER.warn("Cannot read {}: {}", log.getAbsolutePath(), e.getMessage()); //no_translate
        }
    }
}
