/*
 * Runs guest-side script operations on Proxmox VMs by forwarding each call to the Proxmox guest
 * operation service. Program start, file upload and download, and folder creation and deletion
 * pass their VM, credential and path arguments through unchanged. The string upload overload first
 * turns the text into a stream. This class keeps no state of its own between calls besides the
 * injected service.
 */
package com.company.product.hypervisors.proxmox.job.run.action.jobObject.scriptExecution;

import com.company.product.hypervisors.proxmox.job.run.action.guest.GuestOperationService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("ProxmoxScriptExecution")
public class ScriptExecutionImpl implements ScriptExecution {
    /**
     * Qualified so the Proxmox implementation of the guest operation service is injected.
     */
    @Autowired
    @Qualifier("ProxmoxGuestOperationService")
    private GuestOperationService guestOperationService;

    private static final String TEMP_VARIABLE = "TEMP";

    /**
     * The body is empty, so no setup is done per VM before the other calls.
     */
    @Override
    public void init(Identifiable vm, JobObjectRunContext jobObjectRunContext) throws Exception {
    }

    @Override
    public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments, @N StopListener stopListener) throws Exception {
        // Returns whatever the guest service reports for the started program. The stop listener
        // may be null, as the annotation marks.
        return guestOperationService.startProgramInGuest(vm, credential, programPath, arguments, stopListener);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, InputStream stream, String pathInGuest) throws Exception {
        // The caller keeps ownership of the stream, which is not closed here.
        guestOperationService.uploadFile(vm, credential, stream, pathInGuest);
    }

    @Override
    public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
        // The text is encoded as UTF-8 bytes, so "é" is uploaded as two bytes. Try-with-resources
        // closes the in-memory stream after the upload, including when the upload throws.
        try (InputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            guestOperationService.uploadFile(vm, credential, stream, pathInGuest);
        }
    }

    @Override
    public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        return guestOperationService.downloadFile(vm, credential, pathInGuest);
    }

    @Override
    public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream) throws Exception {
        // The interface name maps onto the service's output-stream method. The int result is
        // returned unchanged, and the caller's output stream is left open.
        return guestOperationService.downloadFileToOutputStream(vm, credential, pathInGuest, outputStream);
    }

    @Override
    public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.deleteFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
        guestOperationService.createFolder(vm, credential, pathInGuest);
    }

    @Override
    public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
    }

    @Override
    public void processException(Identifiable vm, Exception e, String actionName) throws Exception {

    }

    @Override
    public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names, @N StopListener stopListener) throws Exception {
        return null;
    }

    @Override
    public String getTempPathInGuest(Identifiable vm, Identifiable credential, @N StopListener stopListener) throws Exception {
        return null;
    }
}
