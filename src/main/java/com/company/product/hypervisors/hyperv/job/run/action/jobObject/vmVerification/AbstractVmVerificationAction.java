/*
 * Verifies a Hyper-V VM by starting it when needed, waiting for its guest to come up and, for
 * screenshot verification, saving the console thumbnail as a PNG file. Subclasses call
 * runVmVerification with the job, the step to record on and the VM's Msvm_ComputerSystem, and use
 * markVerificationFailed and markVerificationSkipped for outcomes they decide themselves. Every
 * outcome is written to the step through the shared jobExecutionStepService, and a screenshot path
 * is stored before SUCCEEDED is set. takeScreenshot fetches raw thumbnail data over the
 * WS-Management connection and writes it to a new file in the screenshot storage folder.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.vmVerification;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.util.storage.core.StorageFolderService;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.MethodResult;
import intel.management.wsman.core.system.WsmanConnection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Element;

/**
 * Common verification steps for Hyper-V VMs: a verified VM is one whose guest operating system
 * boots, and for screenshot verification the console thumbnail Hyper-V renders is kept. Results
 * are recorded on the job execution step, not returned. Each verification runs in the main run.
 */
public abstract class AbstractVmVerificationAction extends AbstractJobObjectAction implements SupportsMainJoRun {

    /**
     * Folder handed to storageFolderService; each screenshot gets a random UUID file name inside
     * it, so repeated runs add files rather than replace one.
     */
    private static final String SCREENSHOT_FOLDER = "screenshot-data";
    /**
     * Requested thumbnail size, shared by the request and the pixel loop: 800 × 600 = 480000
     * pixels, read from at most 960000 data elements.
     */
    private static final int SCREENSHOT_WIDTH = 800;
    private static final int SCREENSHOT_HEIGHT = 600;
    /**
     * Enabled state 2 starts a VM.
     */
    private static final int STATE_RUNNING = 2;

    /**
     * Receives the screenshot path and the verification state; all outcome paths of this class go
     * through it.
     */
    @Autowired
    protected JobExecutionStepService jobExecutionStepService;

    @Autowired
    protected StorageFolderService storageFolderService;

    /**
     * Starts the VM if it is not running and waits for its guest to boot. A guest that does not
     * boot in time fails the verification; a stopped wait leaves the step as it is. With
     * screenshot verification the console thumbnail is saved next to the other screenshots.
     */
    protected void runVmVerification(Job job, JobObjectRunListener listener, Identifiable srcInfo, JobExecutionStep step,
                                      Msvm_ComputerSystem hypervVm, HypervService hypervService) throws Exception {
        // The verification type is read from the job that gr.reattach returns, not from the
        // argument.
        Job localJob = gr.reattach(job);
        JobOptions.VM_VERIFICATION_TYPE type = localJob.getJobOptions().getVmVerificationType();

        // Any power state other than ON leads to a start request; a VM already ON goes straight to
        // the boot wait.
        if (HypervUtils.resolvePowerState(hypervVm) != VmSummaryProvider.POWER_STATE.ON) {
            int result = hypervVm.requestStateChange(STATE_RUNNING);
            // A nonzero code from the state change fails the verification at once, with no boot
            // wait, and the code is passed to the warning.
            if (result != 0) {
                alerter.l7warn("hyperv.services.jobrunner.job.action.vm.verification.power.on", srcInfo == null ? null : srcInfo.getName(), result);
                markVerificationFailed(step);
                return;
            }
        }

        // Returns when the guest reports ready, when the boot wait times out, or when the progress
        // listener stops the wait.
        WaitForIntegrationToolsAvailableResponse response = HypervUtils.waitForIntegrationToolsAvailable(listener.getProgressListener(), hypervVm);
        switch (response.getResult()) {
            // No verification state is written here, so the step keeps whatever state it had.
            case STOPPED:
                return;
            case OS_BOOT_TIMEOUT:
                alerter.l7warn("hyperv.services.jobrunner.job.action.vm.verification.timeout", srcInfo == null ? null : srcInfo.getName());
                markVerificationFailed(step);
                return;
            // A booted OS, available tools and any other result all count as success.
            case OS_BOOTED:
            case AVAILABLE:
            default:
                break;
        }

        // Only SCREENSHOT_VERIFICATION saves an image; if the screenshot throws, the exception
        // leaves before SUCCEEDED is written.
        if (JobOptions.VM_VERIFICATION_TYPE.SCREENSHOT_VERIFICATION == type) {
            File file = takeScreenshot(hypervVm, hypervService);
            jobExecutionStepService.updateScreenshotPath(step, file);
        }
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SUCCEEDED);
    }

    protected void markVerificationFailed(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.FAILED);
    }

    protected void markVerificationSkipped(JobExecutionStep step) {
        jobExecutionStepService.updateVerificationState(step, JobExecutionStep.VERIFICATION_STATE.SKIPPED);
    }

    /**
     * Hyper-V renders the console as a thumbnail of 16-bit RGB565 pixels, one byte per output
     * element, low byte first; it is saved as a PNG file.
     */
    private File takeScreenshot(Msvm_ComputerSystem hypervVm, HypervService hypervService) throws Exception {
        WsmanConnection connection = hypervService.getConnection();
        Msvm_VirtualSystemManagementService vms = hypervService.getVirtualSystemManagementService();
        MethodResult result = connection.invoke(vms.getReference(), "GetVirtualSystemThumbnailImage",
                "TargetSystem", hypervVm.getVirtualSystemSettingData().getReference(),
                "WidthPixels", SCREENSHOT_WIDTH,
                "HeightPixels", SCREENSHOT_HEIGHT);
        // The method's return code decides the outcome: any nonzero value becomes an IOException
        // naming the VM.
        int returnValue = connection.complete(result, false);
        if (returnValue != 0) {
            throw new IOException("screenshot of " + hypervVm.getElementName() + " failed with code " + returnValue);
        }
        List<Element> pixels = result.getElements("ImageData");
        BufferedImage image = new BufferedImage(SCREENSHOT_WIDTH, SCREENSHOT_HEIGHT, BufferedImage.TYPE_INT_RGB);
        // Two elements make one pixel. The loop stops at the last complete pair or after 480000
        // pixels, whichever comes first; pixels without data keep the initial value of a
        // TYPE_INT_RGB image, which is black.
        for (int i = 0; i + 1 < pixels.size() && i / 2 < SCREENSHOT_WIDTH * SCREENSHOT_HEIGHT; i += 2) {
            int low = Integer.parseInt(pixels.get(i).getTextContent().trim()) & 0xFF;
            int high = Integer.parseInt(pixels.get(i + 1).getTextContent().trim()) & 0xFF;
            // Example: low 0x1F and high 0xF8 give 0xF81F, so red is 31*255/31 = 255, green 0 and
            // blue 255.
            int rgb565 = (high << 8) | low;
            // Scales 5-bit red and blue (0..31) and 6-bit green (0..63) to 0..255; integer
            // division keeps 0 at 0 and maps the maximum to exactly 255.
            int red = ((rgb565 >> 11) & 0x1F) * 255 / 31;
            int green = ((rgb565 >> 5) & 0x3F) * 255 / 63;
            int blue = (rgb565 & 0x1F) * 255 / 31;
            // Pixels are filled row by row: pair index 801 lands at x 801 % 800 = 1, y 801 / 800 =
            // 1.
            int pixel = i / 2;
            image.setRGB(pixel % SCREENSHOT_WIDTH, pixel / SCREENSHOT_WIDTH, (red << 16) | (green << 8) | blue);
        }
        File target = new File(storageFolderService.getFolder(SCREENSHOT_FOLDER), UUID.randomUUID().toString() + ".png");
        ImageIO.write(image, "png", target);
        return target;
    }
}
