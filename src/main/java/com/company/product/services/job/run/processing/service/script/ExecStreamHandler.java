/*
 * Commons Exec hands every byte the script writes to this LogOutputStream, which buffers them and
 * calls processLine once per complete line. Each line goes to the dump alerter at info level,
 * whatever logLevel was given.
 */
package com.company.product.services.job.run.processing.service.script;

import com.company.product.services.util.logging.Alerter;

import org.apache.commons.exec.LogOutputStream;

/**
 * Writes each line a local script prints to its standard output to the dump log.
 */
public class ExecStreamHandler extends LogOutputStream {

    private final Alerter alerterDump;

    public ExecStreamHandler(Alerter alerterDump) {
        this.alerterDump = alerterDump;
    }

    @Override
    protected void processLine(String line, int logLevel) {
        // logLevel is ignored, so stderr-level lines written to this stream are logged as info
        // too.
        alerterDump.info(line);
    }
}
