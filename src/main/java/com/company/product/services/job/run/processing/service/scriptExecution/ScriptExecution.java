/*
 * Callers call init once for the VM before any other method. Each method takes the VM and, where
 * it touches the guest, a guest credential. Implementations may ignore arguments they do not need:
 * the agent-based one ignores vm and credential after init. A StopListener marked @N may be null.
 */
package com.company.product.services.job.run.processing.service.scriptExecution;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs programs and handles files inside a VM's guest, with the given guest credential. Each
 * hypervisor (or the agent or transporter) has its own way in; init prepares it for the VM.
 */
public interface ScriptExecution {

    /**
     * Must run first: the agent-based implementation throws on every later call when init has not
     * found a host.
     */
    void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception;

    /**
     * Runs the program and returns its exit code.
     */
    Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
                                @N StopListener stopListener) throws Exception;

    /**
     * Writes the given text as the whole file at pathInGuest; the stream overload below does the
     * transfer.
     */
    void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception;

    void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception;

    /**
     * Returns the file's content as text.
     */
    String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    /**
     * Writes the file to the stream and returns the number of bytes written.
     */
    int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception;

    /**
     * Removes the folder together with everything in it.
     */
    void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    /**
     * In the agent-based implementation an existing folder is not an error.
     */
    void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    /**
     * Whether an existing file keeps its content depends on the implementation: the agent-based
     * one empties it on Windows and keeps it on Linux.
     */
    void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception;

    /**
     * Turns a failure of the named guest action into the exception the caller reports.
     */
    void processException(Identifiable vm, Exception e, String actionName) throws Exception;

    /**
     * Takes the variable names to read and returns their values as a String array.
     */
    String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names,
                                            @N StopListener stopListener) throws Exception;

    /**
     * May return null when the guest reports no temp folder.
     */
    String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception;
}
