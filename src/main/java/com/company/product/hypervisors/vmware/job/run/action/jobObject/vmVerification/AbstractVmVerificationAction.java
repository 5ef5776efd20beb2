/*
 * Runs the shared part of verifying a recovered or replicated VMware VM and records the outcome on
 * its job execution step. verifyVm reads the verification type from the job, waits for VMware
 * Tools, and on success optionally takes a console screenshot, downloads it into local screenshot
 * storage and stores its path before marking the step succeeded. The screenshot is made by a
 * vSphere task, fetched over HTTPS from the host's datastore file access using the connection's
 * session, and then deleted from the datastore. Subclasses use the mark methods for outcomes they
 * decide themselves.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Common verification steps for VMware VMs: a verified VM is one whose VMware Tools start, and
 * for screenshot verification the screenshot vSphere takes of its console is kept. Results are
 * recorded on the job execution step, not returned.
 */
public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction {

    /**
     * Storage folder name under which downloaded screenshots are kept, each in a file named by a
     * random UUID.
     */
    private static final String SCREENSHOT_FOLDER = "screenshot-data";

    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected StorageFolderService storageFolderService;

    /**
     * Waits for the Tools of the VM; a VM whose Tools do not come up fails the verification. With
     * screenshot verification the screenshot is downloaded next to the other screenshots.
     */
    protected void verifyVm(VirtualMachine vmwareVm, Identifiable srcInfo, JobExecutionStep step, ProgressListener progressListener)
            throws Exception {
        // The job is taken through gr.reattach before its options are read; the type decides below
        // whether a screenshot is taken.
        Job job = gr.reattach(step.getJob());
        JobOptions.VM_VERIFICATION_TYPE type = job.getJobOptions().getVmVerificationType();

        // Passes the progress listener along while waiting for the Tools of the VM.
        WaitForToolsResponse toolsResponse = VmwareUtils.waitForTools(progressListener, vmwareVm);
        // Any result other than RUNNING fails the step; the warning shows the source name, or null
        // when srcInfo is null, with the result, and no screenshot is taken.
        if (toolsResponse.getResult() != WaitForToolsResponse.RESULT.RUNNING) {
            alerter.l7warn("vmware.services.jobrunner.job.action.vm.verification.tools", srcInfo == null ? null : srcInfo.getName(),
                    toolsResponse.getResult());
            markVerificationFailed(step);
            return;
        }

        // The constant is on the left, so a null type simply means no screenshot, and the step
        // still succeeds.
        if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
            File file = takeScreenshot(vmwareVm);
            // If takeScreenshot throws, verifyVm leaves before any state is written here, so the
            // step is neither marked succeeded nor failed by this method.
            jobExecutionStepService.updateScreenshotPath(step, file);
        }
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
    }

    protected void markVerificationFailed(JobExecutionStep step) {
        // Callers use this, and markVerificationSkipped, for outcomes verifyVm does not record
        // itself.
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }

    /**
     * vSphere writes the screenshot next to the VM files as "[datastore] path"; it is fetched
     * through the datastore file access of the host with the session of the connection, then
     * removed from the datastore.
     */
    private File takeScreenshot(VirtualMachine vmwareVm) throws Exception {
        Task task = vmwareVm.CreateScreenshot_Task();
        // waitForTask returns the task state; any state but success becomes an IOException
        // carrying the task's failure reason.
        if (!Task.SUCCESS.equals(task.waitForTask())) {
            throw new IOException("screenshot of " + vmwareVm.getName() + " failed: " + VmwareUtils.getTaskFailureReason(task));
        }
        // The task result is the datastore path, for example "[ds1] vm1/vm1-1.png": close is 4,
        // datastoreName becomes "ds1" and relativePath becomes "vm1/vm1-1.png" after trim.
        String datastorePath = String.valueOf(task.getTaskInfo().getResult());
        // A path with no ']' gives -1 here, and substring then throws.
        int close = datastorePath.indexOf(']');
        String datastoreName = datastorePath.substring(1, close);
        String relativePath = datastorePath.substring(close + 1).trim();

        // The datacenter name is a query parameter of the download URL and is also needed for the
        // delete below.
        Datacenter datacenter = getDatacenter(vmwareVm);
        ServerConnection connection = vmwareVm.getServerConnection();
        // The URL uses the host and port of the vSphere connection; spaces in the path become %20
        // while the datacenter and datastore names are URL-encoded as UTF-8, e.g.
        // "/folder/vm%201/shot.png?dcPath=DC1&dsName=ds1".
        URL url = new URL("https", connection.getUrl().getHost(), connection.getUrl().getPort(),
                "/folder/" + relativePath.replace(" ", "%20") + "?dcPath=" + URLEncoder.encode(datacenter.getName(), StandardCharsets.UTF_8.name())
                        + "&dsName=" + URLEncoder.encode(datastoreName, StandardCharsets.UTF_8.name()));

        // A fresh UUID name per screenshot, so downloads do not overwrite one another.
        File target = new File(storageFolderService.getFolder(SCREENSHOT_FOLDER), UUID.randomUUID().toString() + ".png");
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        if (http instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
            ((HttpsURLConnection) http).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) http).setHostnameVerifier((hostname, session) -> true);
        }
        // The session string of the vSphere connection goes in as the cookie, so the download runs
        // within that session.
        http.setRequestProperty("Cookie", connection.getSessionStr());
        // Reading the response code sends the request; any status but 200 throws before the target
        // file is written.
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("cannot download " + datastorePath + ": HTTP " + http.getResponseCode());
        }
        // The stream is closed even when copying fails; commons-io creates missing parent folders
        // and overwrites the file.
        try (InputStream in = http.getInputStream()) {
            FileUtils.copyInputStreamToFile(in, target);
        }

        // The delete runs only after the copy succeeded; the task is started but not waited for,
        // and a failure is only reported, so the screenshot is still returned.
        try {
            connection.getServiceInstance().getFileManager().deleteDatastoreFile_Task(datastorePath, datacenter);
        } catch (Exception e) {
            alerter.error(e);
        }
        return target;
    }

    /**
     * Walks up the parent chain from the VM until it reaches a Datacenter; returns null if the
     * chain ends first.
     */
    private static Datacenter getDatacenter(ManagedEntity entity) {
        ManagedEntity current = entity;
        while (current != null && !(current instanceof Datacenter)) {
            current = current.getParent();
        }
        return (Datacenter) current;
    }

    /**
     * The host serves the datastore files with the certificate the vSphere connection already
     * accepts without checking.
     */
    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
