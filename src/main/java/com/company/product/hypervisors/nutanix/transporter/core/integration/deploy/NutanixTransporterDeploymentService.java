/*
 * Deploys, upgrades and removes a transporter appliance VM on a Nutanix cluster and packages its
 * access details for download. Deployment runs as one chain: it checks that a static address is
 * free, reuses or creates a disk image for the current product version, clones it into a new VM,
 * powers it on and polls until the VM has an IP address. It then configures the guest over SSH
 * with a bundled script, confirms SSH access with the new password, injects the security key and
 * stores the deployment info. Any VM created before a failure is destroyed; if that fails, it is
 * registered as a volatile object for later cleanup.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.ImageService;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateVirtualMachineResponse;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.RemoveNutanixDeploymentInfoRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.UpgradeNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixTransporterDiskImageMetadata;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectInfo;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterImageDiskException;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.core.operation.TransporterImageDiskOperation;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.net.ExistsResponse;
import com.company.product.utils.net.HttpUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import io.swagger.client.model.CreateDtoAcropolisVMDiskAddressDTO;
import io.swagger.client.model.CreateDtoAcropolisVMNicSpecDTO;
import io.swagger.client.model.CreateDtoUhuraVMDiskDTO;
import io.swagger.client.model.CreateDtoUhuraVmDiskCloneDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service layered on the shared transporter deployment base class, whose alerter, gr,
 * packageStorageService, injectKey and deployTransporterSsh members it uses. It keeps no per-call
 * state beyond injected collaborators and constants, so concurrent deployments only share those.
 */
@Service
public class NutanixTransporterDeploymentService extends AbstractTransporterDeploymentService
{

    @Autowired
    private ImageService imageService;

    @Autowired
    TransporterImageDiskOperation transporterDiskOperation;

    @Autowired
    VirtualMachineService virtualMachineService;

    @Autowired
    NutanixDiscoveryService nutanixDiscoveryService;

    @Autowired
    NutanixTransporterHostService nutanixTransporterHostService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Serializes and parses the disk image metadata JSON that lets an existing cluster image be
     * recognised and reused.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Caps each IP polling loop. With WAIT_FOR_IP_DELAY this allows at most 20 × 30 s = 600 s, ten
     * minutes, per wait.
     */
    private static final short MAX_RETRY_FOR_IP_ADDRESS = 20;
    /**
     * Pause between VM rediscoveries while waiting for an address, in milliseconds, passed
     * straight to Thread.sleep.
     */
    private static final long WAIT_FOR_IP_DELAY = 30 * 1000; // 30s

    /**
     * Classpath resource holding the guest configuration script. It is uploaded under the name
     * configureLinuxTransporter.
     */
    private static final String TRANSPORTER_SCRIPT_PATH_SOURCE = "nutanix/configureLinuxTransporter";
    /**
     * Shell command prefixes; the guest folder path is appended directly, so each must end with a
     * space.
     */
    private final static String TRANSPORTER_SCRIPT_CREATE_FOLDER = "mkdir -p ";
    private final static String TRANSPORTER_SCRIPT_CHMOD_FOLDER = "chmod -R 777 ";

    /**
     * Runs the full deployment and reports progress at fixed milestones from 30 to 100. Every
     * Throwable, including an interrupted sleep, is logged and rethrown wrapped in
     * NutanixTransporterDeploymentServiceException. The new VM is destroyed only if vm was
     * assigned before the failure.
     */
    public DeployTransporterResponse deploy(DeployNutanixTransporterRequest request)
            throws NutanixTransporterDeploymentServiceException {

        ProgressListener pl = request.getProgressListener();

        TransporterHost th = request.getTransporterHost();
        
        // Set only after discovery and power-on succeed, so the catch block can tell whether there
        // is a VM to clean up.
        VirtualMachine vm = null;
        NutanixDiscoveryItem discoveryItem = null;
        

        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");

            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();

            // Runs first, before any image or VM is created, so an address conflict costs nothing
            // to undo.
            checkStaticIpAddressAvailability(deploymentInfo);
            pl.report(30);

            // Reattaches the cluster's discovery item through gr before it is handed to image, VM
            // and discovery calls.
            discoveryItem = gr.reattach(deploymentInfo.getCluster().getDiscoveryItem());
            String storageContainerUuid = deploymentInfo.getStorageContainer().getUuid();
            
            // get the image for the installation media
            CreateImageResponse transporterDiskImage = createTransporterDiskImage(discoveryItem, storageContainerUuid, pl.withSpan(30, 60));
            // A response without a VM disk id cannot be cloned into the VM, so it counts as a
            // failure even when isSuccess is true.
            if (transporterDiskImage.isSuccess() == false || StringUtils.isEmpty(transporterDiskImage.getVmDiskId())) {
                throw new NutanixTransporterDeploymentServiceException(
                        Lang.get("nutanix.services.transporter.deployment.disk.image.create.failed"));
            }
            alerter.info(Lang.get("nutanix.services.transporter.deployment.disk.image.create.success", transporterDiskImage));
            pl.report(50);

            // create vm
            GetDtoUhuraVmConfigDTO vmDto = createTransporterVm(th.getName(), deploymentInfo,
                    transporterDiskImage.getVmDiskId()).getVm();
            // After createTransporterVm returns, its VM config DTO becomes the key for every later
            // rediscovery of this VM.
            pl.report(60);

            // wait for finding ip and start
            vm = discoverVmAndWaitForIpAddress(vmDto, discoveryItem, pl);
            // If discoverVmAndWaitForIpAddress throws, vm stays null here because that method
            // already destroyed the VM itself, so the outer catch does not destroy it a second
            // time.
            pl.report(70);

            // The configuration step logs in with username and password, then passes newPassword
            // to the guest script. Every later SSH access, including the check and key injection
            // below, uses newPassword.
            String username = "appuser";
            String newPassword = createPassword();
            String password = "<default-password>";
            int sshPort = CommonConstants.DEFAULT_VA_SSH_PORT;

            // configure transporter
            configureTransporterAccountAndNetworkConfiguration(vm, username, password, newPassword, sshPort, deploymentInfo);
            pl.report(80);

            // For manual configuration the script has re-applied networking, so the address seen
            // during the first wait may no longer be current.
            if (deploymentInfo.isManualConfig()) {

                // The VM is rediscovered first. If manual IP is configured and the reported
                // primary address differs from the requested one, polling continues.
                String staticIpAddress = deploymentInfo.getIpAddress();

                // re-acquire VM from Nutanix
                // (it might not be started yet and its IP address might be missing)
                vm = discoverTransporterVm(vmDto, discoveryItem);

                // check if vm has got a necessary static IP address
                if (deploymentInfo.isManualIpConfig()
                        && !staticIpAddress.equals(vm.getPrimaryIpAddress())) {

                    int totalRetry = 0;
                    // The post-increment makes the loop body run at most MAX_RETRY_FOR_IP_ADDRESS
                    // times: checks pass for totalRetry values 0 to 19, so the logged attempt
                    // numbers run from 1 to 20.
                    while (totalRetry++ < MAX_RETRY_FOR_IP_ADDRESS) {
                        alerter.l7info("nutanix.services.transporter.deployment.vm.wait.static.ip", deploymentInfo.getIpAddress(),
                                vm.getName(), totalRetry);

                        Thread.sleep(WAIT_FOR_IP_DELAY);

                        // re-acquire VM from Nutanix
                        // (it might not be started yet and its IP address might be missing)
                        vm = discoverTransporterVm(vmDto, discoveryItem);

                        if (staticIpAddress.equals(vm.getPrimaryIpAddress())) {
                            break;
                        }
                    }

                    // finally, check if vm has got a necessary static IP address
                    if (!staticIpAddress.equals(vm.getPrimaryIpAddress())) {
                        throw new NutanixTransporterDeploymentServiceException(
                                Lang.get("nutanix.services.transporter.deployment.can.not.configure.static.ip", vm.getName()));
                    }
                }
            }
            // For DHCP configuration the manual block is skipped entirely, so the VM object still
            // holds the address found during the first wait.
            pl.report(90);

            // the vm must have an IP address
            String primaryIpAddress = vm.getPrimaryIpAddress();
            // Guards SSH and key injection, which both need a target host.
            if (StringUtils.isEmpty(primaryIpAddress)) {
                throw new TransporterVmNoIpAddressException(Lang.get("nutanix.services.transporter.no.ip"));
            }

            // check ssh connectivity (before attempting to inject security id and key)
            EntranceCredentials credentials = new UsernamePasswordCredentials(username, newPassword);

            // Any connection error is logged in full and then replaced by a single localized "no
            // SSH" message, so callers see one failure reason.
            try {
                SshConnectionInfo connectionInfo = getSshConnectionInfo(primaryIpAddress, credentials);
                checkSshConnection(connectionInfo);
            } catch (Exception e) {
                alerter.error(e);
                throw new NutanixTransporterDeploymentServiceException(
                        Lang.get("nutanix.services.transporter.deployment.no.ssh"));
            }

            // deploy transporter
            DetectOrInjectKeyResponse detectOrInjectKeyResponse =
                    injectKey(th, primaryIpAddress, credentials, /* deploy transporter */ true, sshPort, /*resource monitor*/ null);
            // A result other than INJECTED is only logged. Deployment still continues and returns
            // DEPLOYED with whatever key the response carries.
            if (detectOrInjectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                alerter.info(Lang.get("security.id.and.key.injection.success"));
            } else {
                alerter.info(Lang.get("security.id.and.key.injection.failed"));
            }

            // transparently update deployment info
            th = nutanixTransporterHostService.updateDeploymentInfo(th, vm, username, newPassword);
            pl.report(100);

            // The key is returned as a hex string and is decoded to raw bytes for the response. No
            // SSL root certificate is supplied.
            DeployTransporterResponse response = new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED,
                    DeployUtils.decodeHex(detectOrInjectKeyResponse.getKey()),
                    /* sslRootCertificate */ null);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", response.toString());

            return response;

        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed", Utils.getDescription(t));
            // Reached for failures after discovery, for example in configuration, the static IP
            // wait, SSH checking or key injection.
            if (vm != null) {
                // If VM has already been created, then destroy it in case of a failure.
                destroyTransporterVmAndCreateVolatileObjectOnFailure(discoveryItem, vm);

            }
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Redeploys the transporter software over SSH into the existing VM using the credentials and
     * port saved at deployment. Progress goes to 10, then the SSH step, then 100.
     */
    public UpgradeTransporterResponse upgrade(UpgradeNutanixTransporterRequest request)
            throws NutanixTransporterDeploymentServiceException {

        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());
            transporterHostService.setProgress(th, 10);

            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
            // Without a recorded VM there is no host to reach, so the upgrade is skipped instead
            // of failed.
            if (deploymentInfo.getVm() == null) {
                alerter.l7error(Options.prefixedBy(th), "nutanix.services.transporter.upgrade.invalid");
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            String host = deploymentInfo.getVm().getPrimaryIpAddress();
            if (host == null) {
                throw new TransporterVmNoIpAddressException();
            }

            // The SSH deployment gets the request listener's withSpan(15, 95) view, and its
            // returned key is passed through in the upgrade response.
            DeployTransporterResponse response = deployTransporterSsh(request.getProgressListener().withSpan(15, 95), host,
                    new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()), th,
                    deploymentInfo.getSshPort(), /*monitor*/ null);

            transporterHostService.setProgress(th, 100);
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());

        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Destroys the VM named in the request. Failures in the destroy and refresh steps are logged
     * and turned into a volatile object instead of being thrown.
     */
    public void remove(RemoveNutanixDeploymentInfoRequest request)
            throws NutanixTransporterDeploymentServiceException {
        try {
            destroyTransporterVmAndCreateVolatileObjectOnFailure(request.getDi(), request.getVm());
        } catch (Throwable t) {
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Treats a ping reply as proof that the requested static address is taken. In DHCP mode, or
     * when nothing answers, the check passes.
     */
    private void checkStaticIpAddressAvailability(NutanixDeploymentInfo nutanixDeploymentInfo)
            throws NutanixTransporterDeploymentServiceException {

        if (nutanixDeploymentInfo.getIpConfigurationMode().equals(NutanixDeploymentInfo.IP_CONFIGURATION_MODE.STATIC)
                && NetUtils.ping(nutanixDeploymentInfo.getIpAddress())) {
            throw new NutanixTransporterDeploymentServiceException(
                    Lang.get("nutanix.services.transporter.deployment.static.ip.not.available"));
        }
    }

    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine getTransporterVm(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        return deploymentInfo.getVm();
    }

    /**
     * Returns null when no username has been stored yet, which happens before deployment has
     * recorded credentials. The port falls back to the default VA SSH port when none is stored,
     * and the host comes from the transporter host rather than the VM.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        if (deploymentInfo.getUsername() != null) {
            EntranceCredentials credentials = new UsernamePasswordCredentials(deploymentInfo.getUsername(),
                    deploymentInfo.getPassword());
            int sshPort = th.getNutanixDeploymentInfo().getSshPort() == null
                    ? CommonConstants.DEFAULT_VA_SSH_PORT : th.getNutanixDeploymentInfo().getSshPort();
            return new SshConnectionInfo(th.getHost(), sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, credentials);
        } else {
            return null;
        }
    }

    /**
     * Writes a temporary zip with two entries, password.txt and metadata.txt, and returns the
     * file. On the first call it also marks the deployment info as downloaded and saves it.
     */
    public File createMetadata(TransporterHost th) throws NutanixTransporterDeploymentServiceException {
        try {
            // The host name is cut to 25 characters before it is placed in the localized prefix,
            // and the result is then made filename-safe with "_" as the replacement.
            String prefix = Lang.get("nutanix.services.transporter.package.prefix",
                    StringUtils.left(th.getName(), 25));
            prefix = RenderingUtils.renderFilename(prefix, "_");
            File result = File.createTempFile(prefix, ").zip");

            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(result)));
            NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();

            // The entry is always written; it stays empty when no password is stored.
            zos.putNextEntry(new ZipEntry("password.txt"));
            if (deploymentInfo.getPassword() != null) {
                zos.write(deploymentInfo.getPassword().getBytes(StandardCharsets.UTF_8));
            }
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("metadata.txt"));
            // The localized text receives three arguments: the host name, the runtime UUID and the
            // username.
            String readmeText = Lang.get("nutanix.services.transporter.package.file.metadata.text",
                    th.getName(), th.getRuntimeInfo().getUuid(), deploymentInfo.getUsername());
            zos.write(readmeText.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            zos.finish();
            zos.close();

            // Saved only on the first transition, so repeated downloads do not write to gr again.
            if (!deploymentInfo.getWasInfoDownloaded()) {
                deploymentInfo.setWasInfoDownloaded(true);
                gr.save(deploymentInfo);
            }

            return result;
        } catch (Throwable t) {
            throw new NutanixTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Returns a usable cluster image for the current product version. It reuses a matching image
     * if one exists; otherwise it fetches the disk package and creates the image by upload,
     * falling back to a URL-based creation. Any exception is wrapped in
     * NutanixDiscoveryServiceException.
     */
    private CreateImageResponse createTransporterDiskImage(NutanixDiscoveryItem discoveryItem, String storageContainerUuid,
            ProgressListener progressListener) throws NutanixDiscoveryServiceException {
        try {
            // get current product version
            String currentProductVersion = VersionService.getProductVersion().getShortVersion();

            // fetch the URL from which the transporter disk image should be downloaded.
            ProductUpdateCheckResponse.DownloadLinkInfo diskImageDownloadLinkInfo = transporterDiskOperation.getNutanixTransporterDiskFileUrl();
            // The link is required even on the reuse path, because its hash selects the existing
            // image and it is the source for the remote fallback.
            if (StringUtils.isEmpty(diskImageDownloadLinkInfo.getLink())) {
                throw new TransporterImageDiskException(
                        Lang.get("nutanix.services.transporter.disk.image.url.no.exist"));
            }

            CreateImageResponse imageResponse = getExistingTransporterDiskImage(discoveryItem,
                    currentProductVersion, diskImageDownloadLinkInfo.getHash(), storageContainerUuid);
            if (imageResponse.isSuccess()) {
                // disk for this version was already created earlier
                alerter.info(Lang.get("nutanix.services.transporter.deployment.disk.image.exist", currentProductVersion,
                        discoveryItem.getHost()));
                return imageResponse;
            }
            

                
            // The package is downloaded locally, within progress span 0 to 40, so it can be
            // uploaded as the image file.
            GetPackageRequest packageRequest = new GetPackageRequest()
            .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
            .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
            .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
            .setPackageForm(PackageStorageConstants.PACKAGE_FORM.DISK)
            .setDownload(true)
            .setProgressListener(progressListener.withSpan(0, 40));
            
            GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
            progressListener.report(40);

            String diskImageName = MessageFormat.format("acme-transporter-disk-image-{0}", currentProductVersion);
            String diskImageDescription = getTransporterDiskImageDescription(currentProductVersion, diskImageDownloadLinkInfo);
            // create image: main function to obtain an image in Nutanix
            String transporterDiskFileUrl = diskImageDownloadLinkInfo.getLink();
            // When the link resolves, the target URL reported by the check replaces it, so the
            // fallback fetches from that resolved location.
            ExistsResponse existsResponse = HttpUtils.exists(transporterDiskFileUrl);
            if (existsResponse.isExists()) {
                transporterDiskFileUrl = existsResponse.getTargetUrl().toExternalForm();
            }

           
            CreateImageRequest createImageRequest = new CreateImageRequest()
                    .setImageName(diskImageName)
                    .setDescription(diskImageDescription)
                    .setDiskUrl(transporterDiskFileUrl)
                    .setDiskChecksum(diskImageDownloadLinkInfo.getHash())
                    .setDiscoveryItem(discoveryItem)
                    .setStorageContainerUuid(storageContainerUuid)
                    .setProgressListener(progressListener)
                    .setImageFile(packageResponse.getPackageFile())
                    .setUploadFile(true);
            // First try uploads the local package file. If that throws, the same request is resent
            // with upload disabled, so the cluster fetches from the URL and checksum in the
            // request. An exception from this second call reaches the outer catch.
            try {
                imageResponse = imageService.createImage(createImageRequest);
                
            } catch (Exception ex) {
                // Fallback to remote approach if the upload doesn't work.
                alerter.error(Lang.get("nutanix.services.image.create.remote.approach"));
                createImageRequest.setUploadFile(false);
                imageResponse = imageService.createImage(createImageRequest);
            }
            progressListener.report(100);

            return imageResponse;
        } catch (Exception e) {
            throw new NutanixDiscoveryServiceException(e);
        }
    }

    /**
     * Scans every cluster image and returns a success response for the first one whose annotation
     * matches the version, the checksum if one is given, and the storage container. Otherwise it
     * returns CreateImageResponse.failed().
     */
    private CreateImageResponse getExistingTransporterDiskImage(NutanixDiscoveryItem discoveryItem, String productVersion,
            String imageChecksum, String storageContainerUuid) throws NutanixDiscoveryServiceException {
        // Get all already existing transporter disk images on the Nutanix cluster
        GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt imageInfos = imageService.getImages(discoveryItem);

        if (imageInfos.getEntities() != null && imageInfos.getEntities().size() > 0) {
            for (GetDtoAcropolisImageInfoDTO imageInfoDTO : imageInfos.getEntities()) {
                String annotation = imageInfoDTO.getAnnotation();
                // Images without annotations are skipped outright.
                if (!StringUtils.isEmpty(annotation)) {
                    try {
                        // Parse the disk image metadata from the annotation
                        NutanixTransporterDiskImageMetadata metadata =
                                gson.fromJson(annotation, NutanixTransporterDiskImageMetadata.class);

                        // verify the version of image
                        if (!metadata.getVersion().equals(productVersion)) {
                            continue;
                        }

                        // Match hash if it is used
                        if (imageChecksum != null && !imageChecksum.equals(metadata.getImageChecksum())) {
                            continue;
                        }

                        // Check the storage container UUID where the image is located
                        if (!storageContainerUuid.equals(imageInfoDTO.getStorageContainerUuid())) {
                            continue;
                        }

                        // At this point, we assume we found an image that perfectly matches our needs.
                        // In this case, the "CreateImageResponse" also contains info about the found image

                        CreateImageResponse response = CreateImageResponse.success()
                                .setImageUuid(imageInfoDTO.getUuid())
                                .setVmDiskId(imageInfoDTO.getVmDiskId())
                                .setStorageContainerUuid(imageInfoDTO.getStorageContainerUuid())
                                .setVmDiskSize(imageInfoDTO.getVmDiskSize());

                        return response;
                    } catch (Exception e) {
                        // Not all images are transporter disk images
                        // so error here can be skipped
                    }
                }
            }
        }

        return CreateImageResponse.failed();
    }

    /**
     * Builds the JSON stored as the new image's description, with the product version and link
     * hash. It is the same metadata type that getExistingTransporterDiskImage parses from
     * annotations.
     */
    private String getTransporterDiskImageDescription(String currentProductVersion, ProductUpdateCheckResponse.DownloadLinkInfo downloadLinkInfo) {
        NutanixTransporterDiskImageMetadata metadata = new NutanixTransporterDiskImageMetadata();
        metadata.setVersion(currentProductVersion).setImageChecksum(downloadLinkInfo.getHash());

        return gson.toJson(metadata);
    }

    /**
     * Requests a VM with the deployment constants for memory and CPU, a single E1000 NIC that
     * requests an IP on the chosen network, and a single SCSI disk cloned from the image's VM
     * disk. Any failure is logged and rethrown with a localized message.
     */
    private CreateVirtualMachineResponse createTransporterVm(String vmName, NutanixDeploymentInfo deploymentInfo,
            String diskUuid)
            throws NutanixDiscoveryServiceException {
        try {
            String vmStorageContainerUuid = deploymentInfo.getStorageContainer().getUuid();

            CreateVirtualMachineRequest createVmRequest = new CreateVirtualMachineRequest();
            createVmRequest.setName(vmName).setDescription(vmName)
                    .setMemoryInMb(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_MEMORY).setNumCoresPerVirtualCpu(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_CORE_PER_VIRTUAL_CPU).setNumVirtualCpu(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_VIRTUAL_CPU)
                    .setStorageContainerUuid(vmStorageContainerUuid)
                    .setDiscoveryItem(deploymentInfo.getCluster().getDiscoveryItem());

            String networkUuid = deploymentInfo.getNetwork().getUuid();

            List<CreateDtoAcropolisVMNicSpecDTO> vmNics = new ArrayList<>();
            CreateDtoAcropolisVMNicSpecDTO vmNic = new CreateDtoAcropolisVMNicSpecDTO();
            // requestIp(true) asks the network to assign the address that
            // discoverVmAndWaitForIpAddress later waits for.
            vmNic.adapterType(CreateDtoAcropolisVMNicSpecDTO.AdapterTypeEnum.E1000).requestIp(true)
                    .networkUuid(networkUuid);
            vmNics.add(vmNic);

            List<CreateDtoUhuraVMDiskDTO> vmDisks = new ArrayList<>();
            CreateDtoAcropolisVMDiskAddressDTO cloneDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
            cloneDiskAddress.vmdiskUuid(diskUuid);
            CreateDtoUhuraVmDiskCloneDTO vmDiskClone = new CreateDtoUhuraVmDiskCloneDTO();
            // The clone is given a minimum size, so the VM disk is at least
            // DEFAULT_TRANSPORTER_VM_DISK_SIZE even if the source image is smaller.
            vmDiskClone.minimumSize(NutanixTransporterDeploymentConstants.DEFAULT_TRANSPORTER_VM_DISK_SIZE).diskAddress(cloneDiskAddress);
            CreateDtoAcropolisVMDiskAddressDTO targetDiskAddress = new CreateDtoAcropolisVMDiskAddressDTO();
            targetDiskAddress.deviceBus(CreateDtoAcropolisVMDiskAddressDTO.DeviceBusEnum.SCSI);
            vmDisks.add(new CreateDtoUhuraVMDiskDTO().vmDiskClone(vmDiskClone).diskAddress(targetDiskAddress));

            createVmRequest.setDisks(vmDisks).setNics(vmNics);

            return virtualMachineService.createVm(createVmRequest);
        } catch (Exception e) {
            alerter.error(e);
            throw new NutanixDiscoveryServiceException(
                    Lang.get("nutanix.services.transporter.deployment.vm.create.failed", Utils.getDescription(e)));
        }
    }

    /**
     * Accounts the VM through the discovery service and returns its current model. Callers run it
     * again after each wait so that power state and IP address are current.
     */
    private VirtualMachine discoverTransporterVm(GetDtoUhuraVmConfigDTO vm, NutanixDiscoveryItem di)
            throws NutanixDiscoveryServiceException {
        AccountVirtualMachineRequest request = new AccountVirtualMachineRequest(vm, di);
        AccountVirtualMachineResponse response = nutanixDiscoveryService.accountVirtualMachine(request);
        return response.getVm();
    }

    /**
     * Logs in with the initial password, creates a work folder, uploads the configuration script
     * and runs it under sudo with the new password and network settings. For manual configuration
     * it runs the script a second time. Errors before the script runs fail the method; errors from
     * the script runs do not.
     */
    private void configureTransporterAccountAndNetworkConfiguration(VirtualMachine vm, String username, String password,
            String newPassword, int sshPort, NutanixDeploymentInfo nutanixDeploymentInfo)
            throws NutanixTransporterDeploymentServiceException {
        try {
            String targetHost = vm.getPrimaryIpAddress();
            String macAddress = vm.getPrimaryMacAddress();
            // The MAC address is checked first because the script receives it as an argument, and
            // nothing is sent to the guest without it.
            if (StringUtils.isEmpty(macAddress)) {
                throw new NutanixTransporterDeploymentServiceException(
                        Lang.get("nutanix.services.transporter.deployment.vm.no.mac.address", vm.getName()));
            }

            EntranceCredentials credential = new UsernamePasswordCredentials(username, password);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(targetHost, sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, credential);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(),
                    alerterDump.getLogger());
            Connection connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder, true);
            // The folder sits under the user's home directory and ends with a slash, so appending
            // the script name gives its full path.
            String folderInGuest = MessageFormat.format("/home/{0}/tmp/acme_transporter_config/", username);
            String configScript = "configureLinuxTransporter";
            String scriptPathInGuest = folderInGuest + configScript;

            // The folder is created before chmod and before the upload, which needs it to exist.
            // mkdir -p also succeeds when the folder is already there.
            ssh.execCmd(builder.reset().build(TRANSPORTER_SCRIPT_CREATE_FOLDER + folderInGuest));
            ssh.execCmd(builder.reset().build(TRANSPORTER_SCRIPT_CHMOD_FOLDER + folderInGuest));

            // try-with-resources closes the resource stream once the upload returns or throws.
            try (InputStream inputStream = StreamUtils.getResourceAsStream(TRANSPORTER_SCRIPT_PATH_SOURCE)){
                UploadStreamRequest uploadStreamRequest = new UploadStreamRequest().setConnection(connection)
                        .setStream(inputStream).setUploadPath(folderInGuest).setFileName(configScript);
                ssh.uploadStream(uploadStreamRequest);
            }

            // The script only runs when a new password is given. That run passes the new password
            // and the network arguments together.
            if(StringUtils.isNotEmpty(newPassword)) {
                // Failures of the password change command are ignored
                String command = buildTransporterConfigureCommand(scriptPathInGuest, username,
                        newPassword, macAddress, nutanixDeploymentInfo);
                try {
                    ssh.execCmd(builder.reset().setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD)
                            .setSudoPassword(password).setMaxExecTimeout(NutanixConstants.TRANSPORTER_CONFIG_SCRIPT_EXEC_TIMEOUT).build(command));
                } catch (Exception ignore) {
                }
                // From here on sudo authenticates with the new password, including during the
                // second script run below.
                password = newPassword;
            }

            // Without manual configuration the single run above was enough.
            if (!nutanixDeploymentInfo.isManualConfig()) {
                return;
            }
            try {
                // Run the script again to apply the manual network configuration
                String command = buildTransporterConfigureCommand(scriptPathInGuest, username, "",
                        macAddress, nutanixDeploymentInfo);
                ssh.execCmd(builder.reset()
                        .setSudoMode(ExecuteRequest.SUDO_MODE.USE_WITH_PASSWORD)
                        .setSudoPassword(password)
                        .setMaxExecTimeout(NutanixConstants.TRANSPORTER_CONFIG_SCRIPT_EXEC_TIMEOUT).build(command));
            } catch (Exception ignore) {
                // This is minor issue, so we do not terminate deployment process
                // just log error instead
                alerter.error(ignore);
            }

        } catch (Exception e) {
            throw new NutanixTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Destroys the VM, then asks for an asynchronous refresh of the discovery item that skips
     * itself if the lock is busy. If the destroy or the refresh throws, the VM UUID is recorded as
     * a volatile object, and a failure to record it is only logged, so this method never throws.
     */
    private void destroyTransporterVmAndCreateVolatileObjectOnFailure(NutanixDiscoveryItem di, VirtualMachine vm) {
        try {
            virtualMachineService.destroyVm(vm);

            RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(di)
                    .setAsync(true)
                    .setSkipOnLockFail(true);

            nutanixDiscoveryService.refresh(request);

        } catch (Throwable t) {
            alerter.error(t);
            try {
                // here we have to create a volatile object for a later final clear
                ReportObjectCreatedRequest reportObjectCreatedRequest =
                        constructReportObjectCreatedRequest(NutanixConstants.TYPE.NUTANIX_VM, vm.getUuid(), di);
                volatileObjectService.create(reportObjectCreatedRequest);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Builds a volatile object record for a Nutanix plugin object that holds the discovery item
     * id, so the cleanup job can find the cluster. Marking it obsolete at once means the first
     * cleanup pass removes it.
     */
    private ReportObjectCreatedRequest constructReportObjectCreatedRequest(HasTypeId objectType,
            String objectId, NutanixDiscoveryItem di) {
        String integrationObjectType =
                NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
        VolatileObjectInfo info = new NutanixVolatileObjectInfo().setDiId(di.getId());
        return new ReportObjectCreatedRequest()
                .setIntegrationObjectType(integrationObjectType)
                .setHvType(CommonConstants.HvType.NUTANIX)
                .setObjectType(objectType)
                .setObjectIdentifier(objectId)
                .setObjectInfo(info)
                .setObsoleteImmediately(true); // create this volatile object obsolete immediately (to be cleared on first cleanup)
    }

    /**
     * The first argument is the script path. The result is eleven single-quoted words: script,
     * user, password, MAC, IP mode, IP, mask, gateway, DNS mode, primary DNS and secondary DNS.
     * Enum modes are lowercased, so STATIC is passed as 'static'.
     */
    private String buildTransporterConfigureCommand(String command, String username, String newPassword,
            String macAddress, NutanixDeploymentInfo nutanixDeploymentInfo) {
        return MessageFormat.format("{0} {1} {2} {3} {4} {5} {6} {7} {8} {9} {10}",
                shellQuote(command),
                shellQuote(username),
                shellQuote(newPassword),
                shellQuote(macAddress),
                shellQuote(nutanixDeploymentInfo.getIpConfigurationMode().name().toLowerCase()),
                shellQuote(nutanixDeploymentInfo.getIpAddress()),
                shellQuote(nutanixDeploymentInfo.getSubnetMask()),
                shellQuote(nutanixDeploymentInfo.getDefaultGateway()),
                shellQuote(nutanixDeploymentInfo.getDnsConfigurationMode().name().toLowerCase()),
                shellQuote(nutanixDeploymentInfo.getPrimaryDns()),
                shellQuote(nutanixDeploymentInfo.getSecondaryDns())
        );
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' so the shell
     * keeps it literal. For example, O'Neil becomes 'O'\''Neil', and null becomes the empty
     * argument ''.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Discovers the new VM, powers it on and polls until it reports a primary IP address, then
     * returns that VM model. If no address appears, or any step fails after discovery, the VM is
     * destroyed here before the exception is wrapped and thrown.
     */
    private VirtualMachine discoverVmAndWaitForIpAddress(GetDtoUhuraVmConfigDTO vmDto,
            NutanixDiscoveryItem discoveryItem, ProgressListener pl)
            throws NutanixTransporterDeploymentServiceException {
        VirtualMachine vm = null;
        try {
            // discover vm
            vm = discoverTransporterVm(vmDto, discoveryItem);

            // power on
            virtualMachineService.setPowerState(vm, VmSummaryProvider.POWER_STATE.ON, /* softPowerOff */ false, pl);

            // wait until the vm reports an IP address
            short totalTimesRetry = 0;
            // The do-while sleeps before every check, so the first address is read at least 30 s
            // after power-on. Attempts are numbered from 1 to 20.
            do {
                alerter.l7info("nutanix.services.transporter.deployment.vm.wait.ip", vm.getName(), ++totalTimesRetry);
                Thread.sleep(WAIT_FOR_IP_DELAY);

                vm = discoverTransporterVm(vmDto, discoveryItem);
                // An empty or null address means the guest has not reported one yet, so polling
                // continues.
                if (!StringUtils.isEmpty(vm.getPrimaryIpAddress())) {
                    return vm;
                }
            } while (totalTimesRetry < MAX_RETRY_FOR_IP_ADDRESS);

            // The timeout path destroys the VM and throws. That exception also enters the catch
            // below, where vm is still set.
            destroyTransporterVmAndCreateVolatileObjectOnFailure(discoveryItem, vm);
            throw new TransporterVmNoIpAddressException(Lang.get("nutanix.services.transporter.no.ip"));
        } catch (Exception e) {
            // some other case: destroy VM
            if (vm != null) {
                destroyTransporterVmAndCreateVolatileObjectOnFailure(discoveryItem, vm);
            }
            throw new NutanixTransporterDeploymentServiceException(e);
        }
    }

}
