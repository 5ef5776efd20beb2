/*
 * Runs a request's command through /bin/sh -c on this machine, with stderr merged into stdout. A
 * background thread drains the output while the caller waits for the process to exit or for the
 * request's timeout. The collected text and the exit code become the response.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs the commands on this machine with the shell, logging each command to the log and its
 * output to the dump log.
 */
public class LocalCommandExecutor implements CommandExecutor {

    private final Logger logger;
    private final Logger dumpLogger;

    public LocalCommandExecutor(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        String command = request.getCommand();
        logger.info("Running local command: {}", command);
        Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        IOException[] readError = new IOException[1];
        // Reading on a separate thread keeps the child from blocking on a full pipe while waitFor
        // runs; the one-element array lets the lambda hand back a read error.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } catch (IOException e) {
                readError[0] = e;
            }
        });
        // As a daemon thread, a reader still running after a timeout can't keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        Integer timeout = request.getTimeout();
        boolean finished = true;
        // A null, zero or negative timeout waits without limit.
        if (timeout == null || timeout <= 0) {
            process.waitFor();
        } else {
            finished = process.waitFor(timeout, TimeUnit.SECONDS);
        }
        // On timeout the process is killed without joining the reader, so the result holds only
        // the output read so far and the exit code is -1. Read errors are rethrown only for a
        // process that finished.
        if (!finished) {
            process.destroyForcibly();
        } else {
            reader.join();
            if (readError[0] != null) {
                throw readError[0];
            }
        }
        int exitCode = finished ? process.exitValue() : -1;
        String result = new String(output.toByteArray(), StandardCharsets.UTF_8);
        dumpLogger.info("Local command exited with {}: {}", exitCode, result);
        return new ExecuteResponse().setExitCode(exitCode).setResult(result);
    }
}
