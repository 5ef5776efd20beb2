/*
 * exportStarted marks the start of an export, and report then delivers progress values.
 */
package com.company.product.api.plugin.features.exportbackup.call.util;

/**
 * Receives the progress of an export, in hundredths of a percent.
 */
public interface ExportProgressListener {

    void exportStarted();

    void report(int progress);
}
