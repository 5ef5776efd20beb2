/*
 * Implements the job runner's ScriptExecution contract for VMware. It forwards each guest call to
 * GuestOperationService, which opens its own vSphere connection per call, and hands failures to
 * ErrorProcessor. Nothing is kept between calls, so init has nothing to do.
 */
package com.company.product.hypervisors.shared.vmware.scriptExecution;

import com.company.product.hypervisors.shared.vmware.guest.GuestOperationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs scripts and moves files in the guests of VMware VMs through the vSphere guest operations.
 */
@Component("VmwareScriptExecution")
public class VmwareScriptExecution implements ScriptExecution {

    @Autowired
    private GuestOperationService guestOperationService;

    @Autowired
    @Qualifier("VmwareErrorProcessor")
    private ErrorProcessor errorProcessor;

    /**
     * The guest operations need nothing prepared.
     */
    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) {
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
            @N StopListener stopListener) throws Exception {
        // A null return, meaning stopped or timed out, passes to the caller unchanged.
        return guestOperationService.startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        // The text is uploaded as UTF-8 and overwrites an existing file.
        guestOperationService.uploadFile(vm, credential, content, pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        // The stream is read to its end before the upload starts, and it is not closed here.
        guestOperationService.uploadFile(vm, credential, stream, pathInGuest);
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Returns the whole file decoded as UTF-8.
        return guestOperationService.downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream)
            throws Exception {
        // The count is the size the host reported for the file.
        return guestOperationService.downloadFileToStream(vm, credential, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Deletes recursively, contents included.
        guestOperationService.deleteFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // Missing parent folders are created too.
        guestOperationService.createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        // An existing file at the path is emptied, because the zero-byte upload overwrites it.
        guestOperationService.createEmptyFile(vm, credential, pathInGuest);
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) {
        // The argument order differs: this interface takes vm first, while ErrorProcessor takes
        // the exception first.
        errorProcessor.processException(e, vm, actionName);
    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names,
            @N StopListener stopListener) throws Exception {
        // A single vSphere call; the stop listener is not passed on.
        return guestOperationService.readEnvironmentVariableInGuest(vm, credential, names);
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        // A single vSphere call that creates a new temporary directory every time; the stop
        // listener is not passed on.
        return guestOperationService.getTempPathInGuest(vm, credential);
    }
}
