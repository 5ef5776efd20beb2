/*
 * Captures a Proxmox VM's console as a local image file stamped with the VM name and the current
 * time. makeScreenshot reattaches the host and its discovery item. makeVmScreenshot then reads the
 * VM config through the Proxmox API and has the VM monitor screendump a PNG into the discovery
 * item's temporary folder on the host. downloadScreenshotFile copies that PNG over SSH, through a
 * proxy transporter when one is configured, into the "screenshot-data" storage folder.
 * addWatermarkToImage then stamps it and re-encodes it as a JPEG. The screendump command and the
 * download path must use the same temporary folder and file name.
 */
package com.company.product.hypervisors.proxmox.job.run.action.vmVerification;

import ch.ethz.ssh2.Connection;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigRequest;
import com.company.product.libs.proxmox.model.GetVirtualMachineConfigResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.DownloadRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.image.ImageUtils;
import com.ibm.icu.text.MessageFormat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxVmVerificationService")
public class VmVerificationService {
    
    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;


    /**
     * Screendumps are written as PNG and only become JPEG when watermarking succeeds; a failed
     * watermark leaves the PNG as the result.
     */
    private static final String INITIAL_SCREENSHOT_EXT = ".png";
    private static final String FINAL_SCREENSHOT_EXT = ".jpg";
    /**
     * {0} is the temporary folder and {1} the file name, so folder /tmp and name 3_105_<uuid>.png
     * give "screendump /tmp/3_105_<uuid>.png -f png".
     */
    private static final String VM_SCREENSHOT_COMMAND = "screendump {0}/{1} -f png";

    @PostConstruct
    private void init() throws StorageFolderServiceException {
    }

    /**
     * The whole capture, including the SSH download and the wait, runs inside this read-only
     * transaction. The host is reattached first because its discovery item is read from it.
     */
    @Transactional(readOnly = true)
    public File makeScreenshot(ProxmoxHost proxmoxHost, Long vmId) throws Exception {
        proxmoxHost = gr.reattach(proxmoxHost);
        ProxmoxDiscoveryItem di = gr.reattach(proxmoxHost.getDiscoveryItem());
        return makeVmScreenshot(di, proxmoxHost, vmId);
    }

    private File makeVmScreenshot(ProxmoxDiscoveryItem di, ProxmoxHost proxmoxHost, Long vmId) throws Exception {
        File screenshotFile = null;
        // Try-with-resources closes the Proxmox service even when the screendump, download or
        // watermark step throws. Nothing is caught here, so every failure reaches the caller.
        try (ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, proxmoxHost)) {
            GetVirtualMachineConfigResponse response =
                    service.getVirtualMachineConfig(new GetVirtualMachineConfigRequest(proxmoxHost.getApiHostId(), vmId));
            // The API host id, VM id and a random UUID make the remote name unique per capture, so
            // two captures of the same VM cannot overwrite each other; host 3 and VM 105 give
            // "3_105_<uuid>.png".
            String fileName = proxmoxHost.getApiHostId() + "_" + vmId + "_" + UUID.randomUUID() + INITIAL_SCREENSHOT_EXT;
            String vmSsCommand = MessageFormat.format(VM_SCREENSHOT_COMMAND, di.getTemporaryFileLocation(), fileName);

            // The screendump is written to the host's temporary folder rather than returned, which
            // is why it is fetched over SSH afterwards.
            service.executeMonitorCommand(proxmoxHost.getApiHostId(), vmId.toString(), vmSsCommand);
            // give the monitor command time to write the screendump before downloading it
            Thread.sleep(5 * 1000L);
            screenshotFile = downloadScreenshotFile(di, proxmoxHost, fileName);
            // The watermark text is the VM name from the config read before the screendump.
            screenshotFile = addWatermarkToImage(response.getVmConfig().getName(), screenshotFile);
        }
        return screenshotFile;
    }

    /**
     * Returns a new, randomly named file in the screenshot-data folder. Any exception deletes that
     * output if it was already created and is rethrown wrapped in a RuntimeException. The SSH
     * connection is closed in every case.
     */
    private File downloadScreenshotFile(ProxmoxDiscoveryItem di, ProxmoxHost proxmoxHost, String fileName)
            throws IOException, StorageFolderServiceException {
        File screenshotFile = null;
        Connection connection = null;
        String targetFile = di.getTemporaryFileLocation() + "/" + fileName;
        try {
            TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);
            // The proxy info is null when the discovery item has no proxy transporter, and the
            // connection is then made directly to the host's SSH port.
            SshConnectionInfo connectionInfo = new SshConnectionInfo(proxmoxHost.getHostname(), di.getSshPort().intValue(),
                    SshConnectionInfo.TARGET_OS.LINUX, new UsernamePasswordCredentials(di.getUsername(), di.getPassword()),
                    Objects.isNull(proxyTransporter) ? null : proxyTransporter.toTransporterHostProxyInfoDto());

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), null);
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            byte[] fileContent = null;
            File tempFile = null;
            try {
                // The download lands in a temp file that the finally block deletes whether or not
                // reading succeeds, so the bytes survive only in memory.
                tempFile = File.createTempFile("RemoteDeploy", ".tmp");
                DownloadRequest downloadRequest = new DownloadRequest().setConnection(connection).setRemotePath(targetFile).setTargetFile(tempFile);
                ssh.downloadFile(downloadRequest);
                // Only a download that produced a non-empty file is read; otherwise fileContent
                // stays null.
                if (tempFile.exists() && tempFile.length() > 0) {
                    fileContent = FileUtils.readFileToByteArray(tempFile);
                }
            } finally {
                FileUtils.deleteQuietly(tempFile);
            }

            File targetDir = storageFolderService.getFolder("screenshot-data");
            screenshotFile = generateScreenshotFileName(targetDir);
            Files.write(screenshotFile.toPath(), fileContent);

            return screenshotFile;
        } catch (Exception e) {
            // screenshotFile is still null if the failure came before the output name was
            // generated, and deleteQuietly then does nothing.
            FileUtils.deleteQuietly(screenshotFile);
            throw new RuntimeException(e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Writes a JPEG with the same base name in the same folder, so /data/abc.png becomes
     * /data/abc.jpg, and deletes the PNG. On any Throwable it logs a localized error and returns
     * the untouched source, so the caller always gets a file.
     */
    private File addWatermarkToImage(String text, File sourceFile) {
        try {
            BufferedImage pic = ImageIO.read(sourceFile);
            // The watermark combines the VM name with the current time formatted by the locale's
            // timestamp format.
            ImageUtils.addWatermark(pic, text, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat4()));
            File targetFile = new File(sourceFile.getParentFile(), FilenameUtils.removeExtension(sourceFile.getName()) + FINAL_SCREENSHOT_EXT);
            ImageUtils.writeJpegImage(pic, targetFile);
            FileUtils.deleteQuietly(sourceFile);
            return targetFile;
        } catch (Throwable t) {
            alerter.l7error("services.jobrunner.job.action.vm.verification.no.watermark", Utils.getDescription(t));
            return sourceFile;
        }
    }

    /**
     * The local name is a bare UUID, unlike the remote name, so it carries no host or VM ids.
     */
    private File generateScreenshotFileName(File targetDir) {
        return new File(targetDir, UUID.randomUUID().toString() + INITIAL_SCREENSHOT_EXT);
    }
}
