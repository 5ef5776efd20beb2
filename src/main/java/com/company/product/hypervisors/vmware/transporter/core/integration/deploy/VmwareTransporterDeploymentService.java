/*
 * Deploys the transporter virtual appliance from an OVA package onto a VMware ESX host, configures
 * its account and network from inside the guest, and records how to reach it over SSH. The same
 * service can also upgrade an existing appliance or add a journal service to it over SSH, remove
 * its VM, and pack its credentials into a zip file. In deploy the work runs in order: fetch the
 * OVA, pick the host, check datastore space, import the disks through an HttpNfcLease, power on
 * and wait for VMware Tools, run the guest configuration scripts, then verify SSH and inject a
 * key. Progress is reported on a 0–100 scale, and each step receives its own sub-span of the
 * caller's ProgressListener. If a step fails after the import has returned a VM id, the VM is
 * destroyed. If that destruction fails as well, the VM is reported to the volatile object service
 * instead.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration.deploy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.shared.vmware.guest.GuestOperationService;
import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.RemoveVmwareDeploymentInfoRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.util.LeaseProgressUpdater;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.util.WaitForToolsResponse;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectInfo;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.exception.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OvaFileUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HttpNfcLeaseDeviceUrl;
import com.vmware.vim25.HttpNfcLeaseInfo;
import com.vmware.vim25.HttpNfcLeaseState;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OvfCreateImportSpecParams;
import com.vmware.vim25.OvfCreateImportSpecResult;
import com.vmware.vim25.OvfFileItem;
import com.vmware.vim25.OvfNetworkMapping;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.HttpNfcLease;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed service that extends the shared transporter deployment base class. The base class
 * supplies the inherited collaborators used here (alerter, alerterDump, gr, packageStorageService)
 * along with injectKey, createPassword and the SSH helpers. This class supplies the
 * VMware-specific import, guest configuration and cleanup.
 */
@Service
public class VmwareTransporterDeploymentService extends AbstractTransporterDeploymentService {

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    private VmwareTransporterHostService vmwareTransporterHostService;

    /**
     * Receives VM records when destroying a failed transporter VM does not succeed. See
     * destroyTransporterVmAndCreateVolatileObjectOnFailure.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private VirtualMachineService virtualMachineService;

    @Autowired
    private ClusterService clusterService;

    @Autowired
    private FolderService folderService;

    /**
     * Runs commands and file transfers inside the guest through VMware Tools, logging in with the
     * appliance account. configureTransporterAccountAndNetworkConfiguration depends on it.
     */
    @Autowired
    private GuestOperationService guestOperationService;

    @Autowired
    private DatastoreService datastoreService;

    /**
     * Interval in milliseconds handed to LeaseProgressUpdater. The updater reports the upload
     * percentage to the lease on its own thread while the disks stream.
     */
    private static final int LEASE_PROGRESS_UPDATE_INTERVAL = 5 * 1000; // 5 sec
    /**
     * Poll interval used while waiting for a new lease to leave its initializing state. The wait
     * stops only when the lease reaches ready or error.
     */
    private static final int LEASE_CREATE_PROGRESS_UPDATE_INTERVAL = 500; // 0.5 sec
    /**
     * Upper bound passed to VmwareUtils.waitForTools. If it is exceeded, the TIMEOUT case aborts
     * the deployment.
     */
    private static final long WAIT_FOR_TOOLS_TIMEOUT = 10 * 60 * 1000; // 10 min
    /**
     * Used twice. It is the delay argument to waitForTools, and deploy also sleeps for it after
     * the guest configuration and before rediscovering the VM.
     */
    private static final long WAIT_FOR_TOOLS_DELAY = 45 * 1000; // 45 sec
    /**
     * 64 KiB. It sets the chunk length for chunked HTTP streaming and caps the read buffer used
     * while copying a disk out of the OVA.
     */
    private static final int MAX_BUFFER_SIZE = 64 * 1024;
    private static final int EOF = -1;
    /**
     * 2 * 1024^3 = 2147483648 bytes. deploy refuses to import when the refreshed datastore reports
     * less free space than this.
     */
    private static final long MINIMUM_TARGET_DATASTORE_FREE_SPACE = 2L * 1024 * 1024 * 1024; // 2 GB

    /**
     * Full deployment of a new appliance. Progress spans: package download 0–40, import 40–80,
     * power-on 80–90, and the remaining steps up to 100. The return value carries the injected key
     * decoded from hex. Any Throwable, including a stop request raised by the listener, is logged
     * and rethrown wrapped in VmwareTransporterDeploymentServiceException.
     */
    public DeployTransporterResponse deploy(DeployVmwareTransporterRequest request) throws VmwareTransporterDeploymentServiceException {
        ProgressListener pl = request.getProgressListener();
        TransporterHost th = request.getTransporterHost();
        // Stays null until importTransporterVa returns. The catch block reads it to decide whether
        // a VM exists that must be destroyed.
        String transporterVmMorId = null;
        EsxHost esxHostToImport = null;

        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");

            // Runs before the OVA download, so an address conflict is rejected without
            // transferring anything.
            checkStaticIpAddressAvailability(th.getVmwareDeploymentInfo());

            // Requests the Linux x86_64 transporter in OVA form with download enabled. The package
            // storage receives the 0–40 span, so download progress fills the first 40 percent.
            GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.OVA)
                    .setDownload(true).setProgressListener(pl.withSpan(0, 40));
            GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
            pl.report(40);

            // An ESX host set explicitly in the deployment info wins. Otherwise the cluster's
            // available host with the most RAM is used, and a missing host is an error.
            esxHostToImport = getEsxHostToImport(th.getVmwareDeploymentInfo());

            Datastore targetDatastore = th.getVmwareDeploymentInfo().getDatastore();
            // The datastore is refreshed before the check, so the free space compared below is the
            // current value rather than the one held in the deployment info.
            targetDatastore = datastoreService.refresh(targetDatastore);
            if (targetDatastore.getFreeSpace() < MINIMUM_TARGET_DATASTORE_FREE_SPACE) {
                throw new VmwareTransporterDeploymentServiceException(
                        Lang.get("vmware.services.transporter.deployment.not.enough.space"));
            }

            // Streams the OVA disks to the chosen host and returns the new VM's managed object id.
            // From this point on, a failure triggers VM destruction in the catch block.
            transporterVmMorId = importTransporterVa(request.getTransporterHost(),
                    esxHostToImport, packageResponse.getPackageFile(), pl.withSpan(40, 80));
            pl.report(80);
            // Powers the VM on and blocks until VMware Tools reports running. Cancellation during
            // the wait surfaces as an exception.
            startTransporterVmAndWaitForIpAddress(esxHostToImport, transporterVmMorId, pl.withSpan(80, 90));
            pl.report(90);
            // First discovery of the new VM. It supplies the model object that the guest
            // operations below need.
            VirtualMachine vm = discoverTransporterVm(esxHostToImport, transporterVmMorId);

            // The account and initial password the appliance image ships with are used for the
            // first guest login. The generated newPassword replaces the initial password inside
            // the guest and is the one stored afterwards.
            String username = "transporter";
            String password = "CHANGE_ME";
            String newPassword = createPassword();

            // Runs the configuration scripts in the guest. They switch the account to newPassword
            // and apply the static or dynamic IP and DNS settings from the deployment info.
            configureTransporterAccountAndNetworkConfiguration(vm, username, password, newPassword, th.getVmwareDeploymentInfo());

            // Fixed pause after the guest scripts have run. The VM is rediscovered afterwards, so
            // the primary address is read from a discovery that follows the network change.
            Thread.sleep(WAIT_FOR_TOOLS_DELAY);

            vm = discoverTransporterVm(esxHostToImport, transporterVmMorId);

            // Both a null and an empty address abort the deployment, because no SSH endpoint can
            // be built without one.
            String primaryIpAddress = virtualMachineService.getPrimaryIpAddress(vm);
            if (primaryIpAddress == null || primaryIpAddress.isEmpty()) {
                throw new TransporterVmNoIpAddressException(Lang.get("vmware.services.transporter.no.ip"));
            }

            EntranceCredentials credentials = new UsernamePasswordCredentials(username, newPassword);
            // Any failure while building the connection or probing SSH, including with the
            // optional proxy transporter, is logged and replaced by a single "no SSH" error. That
            // error then reaches the outer catch, which destroys the VM.
            try {
                SshConnectionInfo connectionInfo = getSshConnectionInfo(primaryIpAddress, credentials);

                // When a proxy transporter is given, the SSH check is routed through it, matching
                // how injectKey is called below.
                if (request.getProxyTransporterHost() != null) {
                    TransporterHost proxyTransporter = request.getProxyTransporterHost();
                    connectionInfo.setTransporterHostProxyInfoDto(proxyTransporter.toTransporterHostProxyInfoDto());
                }
                checkSshConnection(connectionInfo);
            } catch (Exception e) {
                alerter.error(e);
                throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.no.ssh"));
            }

            // Logs in with the new password on the default appliance SSH port, optionally through
            // the proxy.
            DetectOrInjectKeyResponse detectOrInjectKeyResponse = injectKey(th, primaryIpAddress, credentials, true, CommonConstants.DEFAULT_VA_SSH_PORT, request.getProxyTransporterHost());
            // Only the INJECTED result is logged as success. Any other result is logged as a
            // failure but does not stop the deployment, and the returned key is used either way.
            if (detectOrInjectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
                alerter.info(Lang.get("security.id.and.key.injection.success"));
            } else {
                alerter.info(Lang.get("security.id.and.key.injection.failed"));
            }

            // Persists the VM and the new credentials into the transporter's deployment info. The
            // returned instance replaces th so the final log line uses the saved state.
            th = vmwareTransporterHostService.updateDeploymentInfo(th, vm, username, newPassword);
            pl.report(100);

            DeployTransporterResponse response = new DeployTransporterResponse(DeployTransporterResponse.RESULT.DEPLOYED,
                    DeployUtils.decodeHex(detectOrInjectKeyResponse.getKey()), null);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", response.toString());

            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed", Utils.getDescription(t));
            if (transporterVmMorId != null) {
                destroyTransporterVmAndCreateVolatileObjectOnFailure(esxHostToImport, transporterVmMorId);
            }
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Applies only in STATIC mode. If the configured address answers a ping, some machine already
     * holds it and deployment is refused. An address that does not answer passes.
     */
    private void checkStaticIpAddressAvailability(VmwareDeploymentInfo vmwareDeploymentInfo) throws VmwareTransporterDeploymentServiceException {
        if (vmwareDeploymentInfo.getIpConfigurationMode().equals(VmwareDeploymentInfo.IP_CONFIGURATION_MODE.STATIC)) {
            if (NetUtils.ping(vmwareDeploymentInfo.getIpAddress())) {
                throw new VmwareTransporterDeploymentServiceException(
                        Lang.get("vmware.services.transporter.deployment.static.ip.not.available"));
            }
        }
    }

    /**
     * Re-deploys the transporter package over SSH onto an appliance that already exists. Without
     * recorded deployment info or VM, the call returns SKIPPED instead of failing. Progress is set
     * to 10 before the work starts and 100 after it ends, and the SSH deployment reports within
     * 15–95.
     */
    public UpgradeTransporterResponse upgrade(UpgradeVmwareTransporterRequest request) throws VmwareTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());
            transporterHostService.setProgress(th, 10);

            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            if (deploymentInfo == null || deploymentInfo.getVm() == null) {
                alerter.l7error(Options.prefixedBy(th), "vmware.services.transporter.upgrade.invalid");
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            } else {
                String host = virtualMachineService.getPrimaryIpAddress(deploymentInfo.getVm());
                // Only null is rejected here. The address, the stored username and password, and
                // the stored SSH port are passed on to the inherited deployTransporterSsh.
                if (host == null) {
                    throw new TransporterVmNoIpAddressException();
                }
                DeployTransporterResponse response = deployTransporterSsh(
                        request.getProgressListener().withSpan(15, 95),
                        host,
                        new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()),
                        th,
                        deploymentInfo.getSshPort(), request.getProxyTransporterHost());

                transporterHostService.setProgress(th, 100);
                // The key from the SSH deployment is returned so the caller can store it.
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
            }
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Installs the real-time replication journal service on an existing appliance. It follows the
     * same shape as upgrade but first requires the VM to be running.
     */
    public UpgradeTransporterResponse installJournalService(UpgradeVmwareTransporterRequest request) throws VmwareTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.install.journal.service.start", th.getName());
            transporterHostService.setProgress(th, 10);

            VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
            if (deploymentInfo == null || deploymentInfo.getVm() == null) {
                alerter.l7error(Options.prefixedBy(th), "services.transporter.install.journal.service.invalid");
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            } else {
                // Checked before the address lookup, so a powered-off VM fails with
                // TransporterVmPoweredOffException rather than a missing-IP error.
                if (!virtualMachineService.isRunning(deploymentInfo.getVm())) {
                    throw new TransporterVmPoweredOffException();
                }

                String host = virtualMachineService.getPrimaryIpAddress(deploymentInfo.getVm());
                if (host == null) {
                    throw new TransporterVmNoIpAddressException();
                }

                DeployTransporterResponse response = deployJournalServiceSsh(
                        request.getProgressListener().withSpan(15, 95),
                        host,
                        new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()),
                        th,
                        deploymentInfo.getSshPort());

                transporterHostService.setProgress(th, 100);
                // ALREADY_EXIST means the service was present. That result is reported as SKIPPED
                // but still carries the key.
                if (response.getResult().equals(DeployTransporterResponse.RESULT.ALREADY_EXIST)) {
                    return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED, response.getKey());
                } else {
                    return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
                }
            }

        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.install.journal.service.failed", Utils.getDescription(t));
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Installs the journal service package over SSH and maps the deployer's result to a
     * DeployTransporterResponse. Only DEPLOYED and ALREADY_EXIST produce a response; FAILURE
     * throws with the remote exit code, and any other result throws FeatureNotSupportedException.
     */
    protected DeployTransporterResponse deployJournalServiceSsh(
            ProgressListener pl, String targetHost, EntranceCredentials entranceCredentials, TransporterHost th, Integer sshPort)
            throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {

        // The installer form is requested with download disabled. Its package file and
        // dependencies are handed straight to the package deployer.
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_JOURNAL_SERVICE)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER).setDownload(false);

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Each storage dependency is converted into a deploy Dependency that keeps its file and
        // success condition and sets the third flag to true.
        List<Dependency> dependencies = packageResponse.getDependencies()
                .stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
                .collect(Collectors.toList());

        // A key is injected only when the transporter has no runtime key yet, so an existing key
        // is kept.
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(th.getPort())
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setInjectKey(th.getRuntimeInfo().getKey() == null);

        // A null SSH port falls back to the default appliance SSH port. For example, a deployment
        // info without a port connects on CommonConstants.DEFAULT_VA_SSH_PORT.
        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort == null ? CommonConstants.DEFAULT_VA_SSH_PORT : sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);


        // A fresh deployer is created for each call and given both inherited loggers.
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        // Checked before the remote install begins, so a stop request issued while the package was
        // being fetched is honored.
        pl.assertNotStopped();

        // Force is set, and the deployer reports within 10–90 of the span this method received.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.JOURNAL_SERVICE)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setOptions(options);

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(
                    Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()), deployResponse.getExitCode());
        }

        // Gives the remote service its start-up time before the caller continues.
        Utils.sleepPeacefully(CommonConstants.TRANSPORTER_START_WAIT_TIME);

        DeployTransporterResponse.RESULT result;

        switch (deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED;
                break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }

        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    /**
     * Destroys a transporter VM for a known discovery item. Errors inside the helper are already
     * handled there, so the catch here only wraps anything that escapes.
     */
    public void remove(RemoveVmwareDeploymentInfoRequest request) throws VmwareTransporterDeploymentServiceException {
        try {
            destroyTransporterVmAndCreateVolatileObjectOnFailure(request.getDi(), request.getVmMorId());
        } catch (Throwable t) {
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Builds a temporary zip holding two entries: password.txt with the stored password, if any,
     * and metadata.txt with the localized text built from name, runtime UUID and username. The
     * caller owns the returned file. On failure the temp file is deleted and the error is wrapped.
     */
    public File createMetadata(TransporterHost th) throws VmwareTransporterDeploymentServiceException {
        File result = null;
        try {
            // The transporter name is cut to 25 characters before it is inserted into the
            // localized prefix. The prefix is then rendered into a file-name-safe form with "_" as
            // the replacement.
            String prefix = Lang.get("vmware.services.transporter.package.prefix", StringUtils.left(th.getName(), 25));
            prefix = RenderingUtils.renderFilename(prefix, "_");
            result = File.createTempFile(prefix, ").zip");

            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(result)));

            zos.putNextEntry(new ZipEntry("password.txt"));
            // A null password still creates password.txt, just with an empty body.
            if (th.getVmwareDeploymentInfo().getPassword() != null) {
                zos.write(th.getVmwareDeploymentInfo().getPassword().getBytes(StandardCharsets.UTF_8));
            }
            zos.closeEntry();
            zos.putNextEntry(new ZipEntry("metadata.txt"));
            String readmeText = Lang.get(
                    "vmware.services.transporter.package.file.metadata.text",
                    th.getName(),
                    th.getRuntimeInfo().getUuid(),
                    th.getVmwareDeploymentInfo().getUsername());
            zos.write(readmeText.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            // finish writes the zip central directory; close then flushes the buffered file
            // stream, so the file is complete before it is returned.
            zos.finish();
            zos.close();

            // The downloaded flag is written only on the first export, when it is null or false.
            // Later exports return a new zip without saving again.
            if (th.getVmwareDeploymentInfo().getWasInfoDownloaded() == null || !th.getVmwareDeploymentInfo().getWasInfoDownloaded()) {
                th.getVmwareDeploymentInfo().setWasInfoDownloaded(true);
                gr.save(th.getVmwareDeploymentInfo());
            }

            return result;
        } catch (Throwable t) {
            FileUtils.deleteQuietly(result);
            throw new VmwareTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Sums the sizes of all OVF file items from the import spec and logs each item's chunk size,
     * create flag, device id, path and size. A spec without file items yields 0. The total becomes
     * the denominator for upload progress across all disks.
     */
    private long getTotalBytes(OvfCreateImportSpecResult ovfImportResult, Options logPrefix) {
        OvfFileItem[] fileItems = ovfImportResult.getFileItem();
        long totalBytes = 0;
        if (fileItems != null) {
            for (OvfFileItem fi : fileItems) {
                alerter.l7info(
                        logPrefix,
                        "vmware.services.transporter.deployment.chunk.bytes",
                        fi.getChunkSize(), fi.isCreate(), fi.getDeviceId(), fi.getPath(),
                        fi.getSize());
                totalBytes += fi.getSize();
            }
        }
        return totalBytes;
    }

    /**
     * Streams one disk from the OVA tar to the lease device URL and updates both the lease and the
     * listener with overall progress. Progress counts bytes from earlier disks too. For example,
     * with 300 MB already sent, 100 MB of this disk written and 800 MB in total, the progress is
     * 100 * 400 / 800 = 50.
     */
    private void uploadVmdkFile(
            boolean isCreate, File ovaFile, String diskName, String urlToPost, long bytesAlreadyWritten, long totalBytes,
            LeaseProgressUpdater leaseProgressUpdater,
            ProgressListener pl)
            throws IOException, ExecutionStoppedException {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(urlToPost).openConnection();

        try (TarArchiveInputStream tarInput = new TarArchiveInputStream(Files.newInputStream(ovaFile.toPath()))) {
            TarArchiveEntry entry;
            // The loop walks tar entries until the name equals diskName. The stream is then
            // positioned at that entry's data; if no entry matches, entry ends as null.
            for (entry = tarInput.getNextTarEntry(); entry != null; entry = tarInput.getNextTarEntry()) {
                if (entry.getName().equals(diskName)) {
                    break;
                }
            }

            if (entry == null) {
                throw new FeatureNotSupportedException("The entry is null for disk name = " + diskName);
            }

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Chunked streaming keeps HttpsURLConnection from buffering the whole disk in memory
            // before sending it.
            conn.setChunkedStreamingMode(MAX_BUFFER_SIZE);
            // New disks (isCreate) are sent with PUT and others with POST. The stream-optimized
            // VMDK content type matches the disks inside an OVA.
            conn.setRequestMethod(isCreate ? "PUT" : "POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "application/x-vnd.vmware-streamVmdk");
            conn.setRequestProperty("Content-Length", Long.toString(entry.getSize()));
            conn.setDoInput(true);

            try (BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream())) {

                // The buffer is sized from what the tar stream reports as available, capped at 64
                // KiB.
                final int bytesAvailable = tarInput.available();
                final int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
                final byte[] buffer = new byte[bufferSize];

                long totalBytesWritten = 0;
                int reportedProgress = 0;
                while (true) {
                    pl.assertNotStopped();

                    // TarArchiveInputStream returns -1 at the end of the current entry, so only
                    // this disk's bytes are copied, not the rest of the archive.
                    final int bytesRead = tarInput.read(buffer, 0, bufferSize);
                    if (bytesRead == EOF) {
                        break;
                    }

                    totalBytesWritten += bytesRead;

                    bos.write(buffer, 0, bytesRead);
                    // Flushing after each chunk hands the data to the connection right away, so
                    // progress follows bytes actually sent.
                    bos.flush();

                    // The lease percentage is set on every chunk. The listener and the log,
                    // however, only see a value when it rises, which limits them to at most one
                    // report per whole percent.
                    int progress = (int) (100.0f * ((float) (bytesAlreadyWritten + totalBytesWritten) / totalBytes));
                    leaseProgressUpdater.setPercent(progress);
                    if (progress > reportedProgress) {
                        pl.report(progress);
                        reportedProgress = progress;
                        alerter.l7info(
                                "vmware.services.transporter.upload.ova.disk.progress",
                                diskName, progress, bytesAlreadyWritten + totalBytesWritten, totalBytes
                        );
                    }
                }
                bos.flush();
            }
        }

        // Reads the response so that the upload request is completed.
        try (DataInputStream dis = new DataInputStream(conn.getInputStream())) {
        } catch (Exception ex) {
            // Errors while reading the response are only logged. A failed response therefore does
            // not abort the import here; the lease state decides the outcome.
            alerter.error(ex);
        }
        conn.disconnect();
    }

    /**
     * Resolves the discovery item of the ESX host and delegates. Every error is logged and
     * swallowed, because deploy calls this from its catch block and must rethrow the original
     * failure.
     */
    private void destroyTransporterVmAndCreateVolatileObjectOnFailure(EsxHost esxHost, String vmMorId) {
        try {
            destroyTransporterVmAndCreateVolatileObjectOnFailure(getDi(esxHost), vmMorId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Destroys the VM on the discovery item's host and then starts an asynchronous discovery
     * refresh that is skipped if its lock is taken. If either call throws, the VM id is reported
     * as a created volatile object for this discovery item. A failure of that report is only
     * logged.
     */
    private void destroyTransporterVmAndCreateVolatileObjectOnFailure(VmwareDiscoveryItem di, String vmMorId) {
        try {
            virtualMachineService.destroyVm(vmMorId, VmwareUtils.toHostInfo(gr, di));

            RefreshDiscoveryItemRequest request = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(di).setAsync(true).setSkipOnLockFail(true);
            vmwareDiscoveryService.refresh(request);
        } catch (Throwable t) {
            alerter.error(t);

            try {
                ReportObjectCreatedRequest reportObjectCreatedRequest = constructReportObjectCreatedRequest(VmwareConstants.TYPE.VM, vmMorId, di);
                volatileObjectService.create(reportObjectCreatedRequest);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * The request is tagged with the plugin object integration type, the VMware hypervisor type
     * and the discovery item id. It is marked obsolete immediately.
     */
    private ReportObjectCreatedRequest constructReportObjectCreatedRequest(HasTypeId objectType, String objectId, VmwareDiscoveryItem di) {
        String integrationObjectType = VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
        VolatileObjectInfo info = new VmwareVolatileObjectInfo().setDiId(di.getId());

        return new ReportObjectCreatedRequest()
                .setIntegrationObjectType(integrationObjectType)
                .setHvType(CommonConstants.HvType.VMWARE)
                .setObjectType(objectType)
                .setObjectIdentifier(objectId)
                .setObjectInfo(info)
                .setObsoleteImmediately(true);
    }

    /**
     * Accounts the VM by its managed object id inside the host's datacenter and returns the
     * resulting model VM.
     */
    private VirtualMachine discoverTransporterVm(EsxHost esxHost, String vmMorId) throws Exception {
        AccountVirtualMachineRequest accountVirtualMachineRequest = new AccountVirtualMachineRequest(vmMorId, getDatacenter(esxHost));
        AccountVirtualMachineResponse response = vmwareDiscoveryService.accountVirtualMachine(accountVirtualMachineRequest);
        return response.getVm();
    }

    /**
     * The host is reattached inside gr.readAndReturn before its datacenter is read, and the
     * datacenter is reattached too. Callers may pass a host obtained outside that closure.
     */
    private Datacenter getDatacenter(final EsxHost esxHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost localEsxHost = gr.reattach(esxHost);
                return (T) gr.reattach(localEsxHost.getDatacenter());
            }
        });
    }

    /**
     * Same reattach pattern as getDatacenter, but it returns the host's discovery item. The
     * destroy path uses it.
     */
    private VmwareDiscoveryItem getDi(final EsxHost esxHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost localEsxHost = gr.reattach(esxHost);
                return (T) gr.reattach(localEsxHost.getDiscoveryItem());
            }
        });
    }

    /**
     * Powers on the imported VM on the chosen host, waits for the power-on task, then waits for
     * VMware Tools within the timeout. Try-with-resources closes the service instance on every
     * exit.
     */
    private void startTransporterVmAndWaitForIpAddress(EsxHost esxHost, String vmMorId, ProgressListener pl) throws Exception {
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, esxHost)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vmMorId, si);

            HostSystem hostSystem = VmwareUtils.createHostSystem(esxHost.getMorId(), si);

            Task powerOnTask = vmwareVm.powerOnVM_Task(hostSystem);
            powerOnTask.waitForTask();

            // Maps the wait result. RUNNING continues, and STOPPED rethrows the listener's stop
            // through assertNotStopped. TIMEOUT and NOT_RUNNING end the deployment with localized
            // errors, and any other value is unsupported.
            WaitForToolsResponse waitForToolsResponse = VmwareUtils.waitForTools(pl, vmwareVm, WAIT_FOR_TOOLS_TIMEOUT, WAIT_FOR_TOOLS_DELAY);

            switch (waitForToolsResponse.getResult()) {
                case STOPPED:
                    pl.assertNotStopped();
                    break;
                case TIMEOUT:
                    throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.wait.for.vmware.tools.failed.timeout"));
                case RUNNING:
                    break;
                case NOT_RUNNING:
                    throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.wait.for.vmware.tools.failed.not.running"));
                default:
                    throw new FeatureNotSupportedException("unsupported result " + waitForToolsResponse.getResult());
            }
        }
    }

    /**
     * Imports the OVA as a new VM and returns its managed object id. The steps are: read the OVF
     * descriptor, create an import spec for the chosen host, folder, datastore and network, open
     * an HttpNfcLease, upload every disk, then complete the lease. The finally block logs the
     * session out and stops the lease updater if the import did not succeed.
     */
    private String importTransporterVa(TransporterHost transporterHost, EsxHost esxHost, File packageFile, ProgressListener pl) throws Exception {
        // first step - import vm
        LeaseProgressUpdater leaseUpdater = null;
        VmwareDeploymentInfo vmwareDeploymentInfo = transporterHost.getVmwareDeploymentInfo();
        ServiceInstance si = null;
        boolean successful = false;
        Options logPrefix = Options.prefixedBy(transporterHost);

        try {
            String ovfDescriptor = OvaFileUtils.readOvfDescriptor(packageFile);
            if (ovfDescriptor == null) {
                throw new VmwareTransporterDeploymentServiceException(
                        Lang.get("vmware.services.transporter.deployment.cannot.read.ovf.descriptor"));
            }
            alerter.l7info(logPrefix, "vmware.services.transporter.deployment.ovf.descriptor", ovfDescriptor);

            // A plain ServiceInstance is used here instead of the closeable wrapper, so the
            // finally block must log it out.
            si = VmwareUtils.createServiceInstance(gr, esxHost);

            HostSystem host = VmwareUtils.createHostSystem(esxHost.getMorId(), si);
            // Null for a standalone host. importVApp then receives a null folder and VMware picks
            // the default location.
            Folder folder = getVmFolder(esxHost, si);
            com.vmware.vim25.mo.Datastore datastore = VmwareUtils.createDs(vmwareDeploymentInfo.getDatastore().getMorId(), si);
            Network network = VmwareUtils.createNet(vmwareDeploymentInfo.getNetwork().getMorId(), si);

            OvfCreateImportSpecParams importSpecParams = new OvfCreateImportSpecParams();
            importSpecParams.setHostSystem(host.getMOR());
            // Thin provisioning and an empty deployment option are requested for every import.
            importSpecParams.setLocale("US");
            importSpecParams.setEntityName(transporterHost.getName());
            importSpecParams.setDeploymentOption("");
            importSpecParams.setDiskProvisioning("thin");

            // The OVF's single network name, read from the descriptor, is mapped onto the selected
            // network. Only one mapping is passed.
            ManagedObjectReference networkMor = network.getSummary().getNetwork();
            String networkName = OvaFileUtils.readOvfNetworkName(ovfDescriptor);
            OvfNetworkMapping networkMapping = new OvfNetworkMapping();
            networkMapping.setName(networkName);
            networkMapping.setNetwork(networkMor);
            importSpecParams.setNetworkMapping(new OvfNetworkMapping[]{networkMapping});

            // The resource pool is the root pool of the compute resource that owns the host.
            ResourcePool rp = ((ComputeResource) host.getParent()).getResourcePool();
            alerter.l7info(
                    logPrefix,
                    "vmware.services.transporter.deployment.create.import.mappings",
                    host.getMOR().getVal(),
                    folder == null ? Lang.get("common.na") : folder.getMOR().getVal(),
                    vmwareDeploymentInfo.getDatastore().getMorId(),
                    networkMor == null ? Lang.get("common.na") : networkMor.getVal(),
                    networkName
            );
            OvfCreateImportSpecResult ovfImportResult = si.getOvfManager().createImportSpec(ovfDescriptor, rp, datastore, importSpecParams);
            if (ovfImportResult == null) {
                throw new VmwareTransporterDeploymentServiceException(
                        Lang.get("vmware.services.transporter.deployment.cannot.create.import.spec"));
            }

            LocalizedMethodFault[] errors = ovfImportResult.getError();
            LocalizedMethodFault[] warnings = ovfImportResult.getWarning();

            // Every error is logged with its fault. The first error's message is then used for the
            // exception, so the import stops before any lease is created.
            if (errors != null && errors.length > 0) {
                for (LocalizedMethodFault error : errors) {
                    alerter.l7error(logPrefix, "vmware.services.transporter.deployment.create.import.spec.error", error.getLocalizedMessage());
                    if (error.getFault() != null) {
                        alerter.error(error.getFault());
                    }
                }
                String firstErrorMessage = errors[0].getLocalizedMessage();
                throw new VmwareTransporterDeploymentServiceException(Lang.get(
                        "vmware.services.transporter.deployment.create.import.spec.error", firstErrorMessage
                ));
            }
            // Warnings are logged at error level with their faults but do not stop the import.
            if (warnings != null && warnings.length > 0) {
                for (LocalizedMethodFault warning : warnings) {
                    alerter.l7error(logPrefix, "vmware.services.transporter.deployment.create.import.spec.warning", warning.getLocalizedMessage());
                    if (warning.getFault() != null) {
                        alerter.error(warning.getFault());
                    }
                }
            }

            long totalBytes = getTotalBytes(ovfImportResult, logPrefix);
            alerter.l7info(logPrefix, "vmware.services.transporter.deployment.total.bytes", totalBytes);

            // The VM folder from getVmFolder is used here, which is null for a standalone host.
            HttpNfcLease httpNfcLease = rp.importVApp(ovfImportResult.getImportSpec(), folder, host);

            HttpNfcLeaseState hls;
            // Polls every 0.5 s until the lease becomes ready or fails. Any other state keeps the
            // loop running.
            for (; ; ) {
                hls = httpNfcLease.getState();
                if (hls == HttpNfcLeaseState.ready || hls == HttpNfcLeaseState.error) {
                    break;
                }
                Thread.sleep(LEASE_CREATE_PROGRESS_UPDATE_INTERVAL);
            }

            // Only a ready lease exposes device URLs. The updater starts here and keeps the lease
            // alive with the current percentage during the upload.
            if (hls.equals(HttpNfcLeaseState.ready)) {
                HttpNfcLeaseInfo httpNfcLeaseInfo = httpNfcLease.getInfo();
                alerter.l7info(logPrefix, "vmware.services.transporter.deployment.lease.info", getHttpNfcLeaseInfoString(httpNfcLeaseInfo));

                leaseUpdater = new LeaseProgressUpdater(httpNfcLease, LEASE_PROGRESS_UPDATE_INTERVAL);
                leaseUpdater.start();

                HttpNfcLeaseDeviceUrl[] deviceUrls = httpNfcLeaseInfo.getDeviceUrl();

                String hostAddress = getHostAddress(esxHost);
                alerter.l7info(logPrefix, "vmware.services.transporter.deployment.host.address", hostAddress);

                long bytesAlreadyWritten = 0;
                // Each device URL is matched to file items by import key equals deviceId. The "*"
                // in the URL is replaced with the host's primary address so the upload goes
                // straight to that host. bytesAlreadyWritten advances by the spec size of each
                // uploaded item.
                for (HttpNfcLeaseDeviceUrl deviceUrl : deviceUrls) {
                    String deviceKey = deviceUrl.getImportKey();
                    for (OvfFileItem ovfFileItem : ovfImportResult.getFileItem()) {
                        if (deviceKey.equals(ovfFileItem.getDeviceId())) {
                            String urlToPost = deviceUrl.getUrl().replace("*", hostAddress);
                            alerter.l7info(logPrefix, "vmware.services.transporter.deployment.disk.import.start", ovfFileItem.getPath(), urlToPost);
                            uploadVmdkFile(
                                    ovfFileItem.isCreate(),
                                    packageFile, ovfFileItem.getPath(), urlToPost,
                                    bytesAlreadyWritten,
                                    totalBytes,
                                    leaseUpdater,
                                    pl
                            );
                            bytesAlreadyWritten += ovfFileItem.getSize();
                            alerter.l7info(logPrefix, "vmware.services.transporter.deployment.disk.import.finish", ovfFileItem.getPath());
                        }
                    }
                }
                // The VM id is read from the lease info before completion. The updater is then
                // stopped, the lease is set to 100 percent and marked complete.
                final String vmMorId = httpNfcLeaseInfo.getEntity().getVal();

                leaseUpdater.interrupt();
                httpNfcLease.httpNfcLeaseProgress(100);
                httpNfcLease.httpNfcLeaseComplete();

                successful = true;

                return vmMorId;
            } else {
                // For an error lease, the fault's cause is classified if present, otherwise the
                // fault itself. Disk space and duplicate name get specific messages. A localized
                // message is used next, replaced when it matches the host-connection pattern, and
                // a generic "no information" message is the last resort.
                final LocalizedMethodFault fault = httpNfcLease.getError();

                final Throwable cause = (fault.getFault().getCause() != null ? fault.getFault().getCause() : fault.getFault());
                String errorMessage;

                if (VmwareUtils.isNoDiskSpaceError(cause)) {
                    errorMessage = Lang.get("vmware.services.transporter.deployment.not.enough.space");
                } else if (VmwareUtils.isAlreadyExistsError(cause)) {
                    errorMessage = Lang.get("vmware.services.transporter.deployment.already.exists", transporterHost.getName());
                } else if (fault.getLocalizedMessage() != null) {
                    errorMessage = fault.getLocalizedMessage();
                    if (VmwareUtils.isCannotConnectToHostError(errorMessage)) {
                        errorMessage = Lang.get("vmware.services.transporter.deployment.cannot.connect.to.host", getHostAddress(esxHost));
                    }
                } else {
                    errorMessage = Lang.get("vmware.services.transporter.deployment.no.information");
                }
                throw new VmwareTransporterDeploymentServiceException(errorMessage);
            }
        } finally {
            if (si != null) {
                si.getServerConnection().logout();
            }
            // On success the updater was already interrupted, so it is interrupted here only when
            // the import failed after the updater started.
            if (leaseUpdater != null && !successful) {
                leaseUpdater.interrupt();
            }
        }
    }

    /**
     * Returns the VM folder of the host's datacenter, looked up through the reattached host, or
     * null when the host is standalone.
     */
    private Folder getVmFolder(EsxHost esxHost, ServiceInstance serviceInstance) throws Exception {
        if (esxHost.isStandalone()) {
            return null;
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                EsxHost esxHostLocal = gr.reattach(esxHost);
                Folder folder = VmwareUtils.createDc(esxHostLocal.getDatacenter().getMorId(), serviceInstance).getVmFolder();
                return (T) folder;
            }
        });
    }

    /**
     * The explicit host from the deployment info wins. Otherwise the cluster service selects an
     * available host with the most RAM. If neither gives a host, the error names the cluster.
     */
    private EsxHost getEsxHostToImport(VmwareDeploymentInfo vmwareDeploymentInfo)
            throws ClusterServiceException, VmwareTransporterDeploymentServiceException {

        EsxHost esxHostToImport = vmwareDeploymentInfo.getEsxHost() != null ?
                vmwareDeploymentInfo.getEsxHost() : clusterService.getAvailableEsxHostWhichHasMostRam(vmwareDeploymentInfo.getCluster());
        if (esxHostToImport == null) {
            throw new VmwareTransporterDeploymentServiceException(
                    Lang.get("vmware.services.transporter.deployment.no.available.host.in.cluster",
                            vmwareDeploymentInfo.getCluster().getName())
            );
        }
        return esxHostToImport;
    }

    /**
     * Returns the reattached host's primary address. It is used to fill the "*" in lease device
     * URLs and in the connection error message.
     */
    private String getHostAddress(final EsxHost esxHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost localEsxHost = gr.reattach(esxHost);
                return (T) localEsxHost.getPrimaryAddress();
            }
        });
    }

    /**
     * Renders the lease timeout, total disk capacity in KB and each device URL with its import key
     * for logging. The counter adds a comma only between entries. For example, two URLs give
     * deviceUrls=[HttpNfcLeaseDeviceUrl{...},HttpNfcLeaseDeviceUrl{...}]}.
     */
    private static String getHttpNfcLeaseInfoString(HttpNfcLeaseInfo info) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("HttpNfcLeaseInfo{").append("LeaseTimeout=").append(info.getLeaseTimeout())
                .append(",")
                .append("TotalDiskCapacity=").append(info.getTotalDiskCapacityInKB())
                .append(",")
                .append("deviceUrls=[");
        HttpNfcLeaseDeviceUrl[] deviceUrlArr = info.getDeviceUrl();
        int i = 0;
        for (HttpNfcLeaseDeviceUrl durl : deviceUrlArr) {
            ++i;
            stringBuilder
                    .append("HttpNfcLeaseDeviceUrl{").append("ImportKey=").append(durl.getImportKey())
                    .append(",")
                    .append("Url=").append(durl.getUrl())
                    .append("}");
            if (i < deviceUrlArr.length) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]}");
        return stringBuilder.toString();
    }

    /**
     * Returns null when no VMware deployment info exists, so the base class can tell that the
     * transporter has no known VM.
     */
    @Override
    protected com.company.product.services.hypervisor.interfaces.VirtualMachine getTransporterVm(TransporterHost th) {
        VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();
        return deploymentInfo == null ? null : deploymentInfo.getVm();
    }

    /**
     * Returns null without deployment info or a stored username. Otherwise it builds an Ubuntu SSH
     * target from the transporter's host, the stored credentials and the stored port or default. A
     * proxy is added when one is recorded, and a failed proxy lookup is logged and the connection
     * is built without one.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        if (th.getVmwareDeploymentInfo() == null || th.getVmwareDeploymentInfo().getUsername() == null) {
            return null;
        }
        EntranceCredentials credentials = new UsernamePasswordCredentials(
                th.getVmwareDeploymentInfo().getUsername(), th.getVmwareDeploymentInfo().getPassword());
        int sshPort = (th.getVmwareDeploymentInfo().getSshPort() == null ? CommonConstants.DEFAULT_VA_SSH_PORT : th.getVmwareDeploymentInfo().getSshPort());
        TransporterHostProxyInfoDto transporterHostProxyInfoDto = null;
        try {
            TransporterHost proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
            if (proxyTransporter != null) {
                transporterHostProxyInfoDto = proxyTransporter.toTransporterHostProxyInfoDto();
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return new SshConnectionInfo(th.getHost(), sshPort, SshConnectionInfo.TARGET_OS.UBUNTU, credentials, transporterHostProxyInfoDto);
    }

    /**
     * Configures the new appliance through guest operations. It uploads two scripts into a
     * temporary folder under the user's home and marks them executable. If a new password is
     * given, it runs once with the old password to change it, then runs again with the current
     * credentials and captures the output. The folder is deleted and the output logged.
     */
    private void configureTransporterAccountAndNetworkConfiguration(
            VirtualMachine vm,
            String username,
            String password,
            String newPassword,
            VmwareDeploymentInfo vmwareDeploymentInfo)
            throws Exception {
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            // The MAC address is passed to the script. It comes from the first guest NIC that
            // reports one, and a VM without any fails here.
            String macAddress = getFirstNetworkMacAddress(vmwareVm);
            if (macAddress == null) {
                throw new VmwareTransporterDeploymentServiceException(Lang.get("vmware.services.transporter.no.mac.address"));
            }

            String folderInGuest = MessageFormat.format("/home/{0}/tmp/vendor_transporter_config/", username);
            String scriptFileName = "configureLinuxTransporter";
            String executeScriptFileName = "executeConfigureLinuxTransporter";
            String scriptPathInGuest = folderInGuest + scriptFileName;
            String executeScriptPathInGuest = folderInGuest + executeScriptFileName;

            Credential credential  = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(username).setPassword(password);
            // Created with the initial credentials, so it runs before any password change.
            guestOperationService.createFolder(vm, credential, folderInGuest);

            uploadAndSetRunMode(vm, credential, scriptFileName, scriptPathInGuest);
            uploadAndSetRunMode(vm, credential, executeScriptFileName, executeScriptPathInGuest);

            if (StringUtils.isNotEmpty(newPassword)) {
                String arguments = buildArguments(scriptPathInGuest, username, password, newPassword, macAddress, vmwareDeploymentInfo);
                try {
                    guestOperationService.startProgramInGuest(vm, credential, executeScriptPathInGuest, arguments, null);
                } catch (InvalidGuestLogin login) {
                    // the script has already changed the password, so the old login is no longer valid
                }
                credential.setPassword(newPassword);
            }
            // Second run with the new password as current and "" as the new one. The configuration
            // is applied again and its output is collected for the log.
            String arguments = buildArguments(scriptPathInGuest, username, newPassword, "\"\"", macAddress, vmwareDeploymentInfo);
            GuestProgramExecutionResponse response = guestOperationService.startProgramInGuestAndGetOutput(vm, credential, executeScriptPathInGuest, arguments, null);
            guestOperationService.deleteFolder(vm, credential, folderInGuest);
            alerter.l7info("vmware.services.transporter.config.script.output", response.getOutput());
        }
    }

    /**
     * Copies a script from the classpath under vmware/ into the guest, then runs chmod +x on it so
     * it can be executed by path.
     */
    private void uploadAndSetRunMode(VirtualMachine vm, Credential credential, String scriptFileName, String pathInGuest) throws Exception {
        try (InputStream inputStream = StreamUtils.getResourceAsStream("vmware/" + scriptFileName)) {
            guestOperationService.uploadFile(vm, credential, inputStream, pathInGuest);
        }
        guestOperationService.startProgramInGuest(vm, credential, "/bin/chmod", "+x " + pathInGuest, null);
    }

    /**
     * Scans the guest NICs in order and returns the first non-null MAC address. Null is returned
     * when the guest reports no NICs or none has a MAC.
     */
    private static String getFirstNetworkMacAddress(com.vmware.vim25.mo.VirtualMachine vmwareVm) {
        GuestNicInfo[] guestNicInfo = vmwareVm.getGuest().getNet();
        String macAddress = null;
        if (guestNicInfo != null && guestNicInfo.length > 0) {
            for (GuestNicInfo gni : guestNicInfo) {
                if (gni.getMacAddress() != null) {
                    macAddress = gni.getMacAddress();
                    break;
                }
            }
        }
        return macAddress;
    }

    private String buildArguments(
            String scriptPath,
            String username,
            String currentPassword,
            String newPassword,
            String macAddress,
            VmwareDeploymentInfo vmwareDeploymentInfo) {
        return MessageFormat.format(
                "{0} {1} {2} {3} {4} {5} {6} {7} {8} {9} {10} {11}",
                scriptPath,
                username,
                currentPassword,
                newPassword,
                macAddress,
                vmwareDeploymentInfo.getIpConfigurationMode().name().toLowerCase(),
                vmwareDeploymentInfo.getIpAddress() == null ? "\"\"" : vmwareDeploymentInfo.getIpAddress(),
                vmwareDeploymentInfo.getSubnetMask() == null ? "\"\"" : vmwareDeploymentInfo.getSubnetMask(),
                vmwareDeploymentInfo.getDefaultGateway() == null ? "\"\"" : vmwareDeploymentInfo.getDefaultGateway(),
                vmwareDeploymentInfo.getDnsConfigurationMode().name().toLowerCase(),
                vmwareDeploymentInfo.getPrimaryDns() == null ? "\"\"" : vmwareDeploymentInfo.getPrimaryDns(),
                vmwareDeploymentInfo.getSecondaryDns() == null ? "\"\"" : vmwareDeploymentInfo.getSecondaryDns()
        );
    }
}
