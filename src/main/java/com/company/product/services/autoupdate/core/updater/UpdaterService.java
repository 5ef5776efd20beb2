/*
 * Defines the updater contract and two paths relative to the working directory. upgrade may throw
 * any exception, while cleanup and dumpLog declare none, so implementations must handle their own
 * failures.
 */
package com.company.product.services.autoupdate.core.updater;

import java.io.File;

/**
 * Runs the downloaded installer over the installed product. The installer stops this service, so
 * it is started apart from it and its output goes to a log file beside the downloads.
 */
public interface UpdaterService {

    /** The folder the installer is downloaded to. */
    String UPDATES_FOLDER = "updates"; //no_translate
    /** The installer's output, kept outside the downloads folder that cleanup empties. */
    String UPDATER_LOG = "updater.log"; //no_translate

    void upgrade(File updaterFile) throws Exception;

    /** Removes the downloaded installer. */
    void cleanup();

    /** Writes the installer's output into the application log. */
    void dumpLog();
}
