/*
 * Installs, upgrades and removes a transporter on a Linux machine over SSH, and detects or injects
 * its identity key. Remote work is handed to a package deployment service built fresh for each
 * call. deploy and upgrade both run deployTransporterSsh, which fetches an installer package from
 * storage, checks whether a transporter is already installed, and then deploys in update or fresh
 * mode based on that check. remove and detectOrInjectKey build an SSH endpoint from the request
 * and call uninstall or key detection directly. Each of the four public operations wraps any
 * Throwable in PhysicalTransporterDeploymentServiceException.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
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
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; alerter, alerterDump, packageStorageService and gr are not declared here and
 * come from AbstractTransporterDeploymentService.
 */
@Service
public class PhysicalLinuxTransporterDeploymentService extends AbstractTransporterDeploymentService {


    /**
     * Used only to record progress percentages on the transporter host during deploy and upgrade.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Supplies the stored credentials of a discovery item when SSH connection info is rebuilt.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;


    /**
     * Deploys onto the request's transporter host and returns the deploy result along with the key
     * and fingerprint reported by the remote install.
     */
    public DeployTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {

            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.start");
            // Progress moves 10, then the nested work reports through a 15–95 span, then 100 on
            // success; on failure it stays at its last value.
            transporterHostService.setProgress(th, 10);

            // The last argument is fixed to true, so deploy always fetches the PHYSICAL_LINUX
            // package and targets PHYSICAL_TRANSPORTER.
            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    th.getPort(),
                    request.getSshPort(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost(), true);

            transporterHostService.setProgress(th, 100);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.finish", response.toString());
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.failed", Utils.getDescription(t));
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Same SSH flow as deploy, but the agent flag comes from the host type, and only the key from
     * the deploy response is kept.
     */
    public UpgradeTransporterResponse upgrade(UpgradePhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", th.getName());
            transporterHostService.setProgress(th, 10);
            // The agent flag is true only for PHYSICAL hosts; other types get the generic LINUX
            // package and the TRANSPORTER target.
            DeployTransporterResponse response = deployTransporterSsh(
                    request.getProgressListener().withSpan(15, 95),
                    th.getHost(),
                    th.getPort(),
                    request.getSshPort(),
                    request.getEntranceCredentials(),
                    request.getProxyTransporterHost(),
                    TransporterHost.TYPE.PHYSICAL.equals(th.getType())
            );
            transporterHostService.setProgress(th, 100);

            // Reaching this line means deployTransporterSsh returned, so both DEPLOYED and
            // ALREADY_EXIST become SUCCEEDED here.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());

        } catch (Throwable t) {
            // Unlike deploy, the failure is written twice: once as a localized message and once
            // with the full throwable.
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the remote uninstall script over SSH; returns nothing and reports any failure only by
     * throwing the wrapped exception.
     */
    public void remove(RemovePhysicalDeploymentInfoRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {

            alerter.l7info("physical.services.transporter.deployment.destroy", request.getHost());

            // The proxy DTO is converted only when a proxy host is given; otherwise the endpoint
            // carries null and connects directly.
            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            // A local listener with range 0–100 and no parent, so uninstall progress is not passed
            // back to the caller.
            ProgressListener pl = ProgressListener.create(0, 100, null);
            // The path and its -s argument form one string, handed over as the single uninstall
            // script entry.
            String uninstallScriptFile = "/opt/acme/transporter/uninstall -s";
            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setProgressListener(pl)
                    .setUninstallScripts(new String[]{uninstallScriptFile})
                    .setEndpoint(endpointInfo);

            // A new implementation is built per call around the two alerters' loggers, so nothing
            // is shared between calls.
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectPhysicalTransporterKeyRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            // Logs the host and the detect-only flag before any remote work starts.
            alerter.l7info("physical.services.transporter.detect.inject.key", request.getHost(), request.isDetectOnly());

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost())
                    .setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            // Remote file that holds the transporter's key; detection and injection both act on
            // this path.
            String bhsvcIdFilePath = "/opt/acme/transporter/bhsvc.id";
            // Proxy info is set both on the endpoint and on the request itself, from the same
            // request field.
            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setDetectOnly(request.isDetectOnly());

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);
            // FAILURE is turned into an exception carrying the remote exit code before mapping, so
            // the switch below never sees it.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.detect.inject.key.remote.failed", response.getExitCode()), response.getExitCode());
            }
            // Maps the deploy-core result to the transporter-integration enum of the same name;
            // any other value raises FeatureNotSupportedException, which the catch then wraps.
            DetectOrInjectKeyResponse.RESULT result;
            switch (response.getResult()) {
                case INJECTED:
                    result = DetectOrInjectKeyResponse.RESULT.INJECTED;
                    break;
                case ALREADY_EXIST:
                    result = DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST;
                    break;
                case NOT_EXIST:
                    result = DetectOrInjectKeyResponse.RESULT.NOT_EXIST;
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
            }
            return new DetectOrInjectKeyResponse(result, response.getKey());
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    //region Private
    private DeployTransporterResponse deployTransporterSsh(ProgressListener pl, String targetHost, Integer port, Integer sshPort, EntranceCredentials entranceCredentials,
                                                           TransporterHost proxyTransporterHost, boolean isAgent) throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        // Asks storage for an x86_64 transporter installer, choosing the physical Linux build for
        // agents and the generic Linux build otherwise.
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(isAgent ? PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX : PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER);
        // The download flag is set only for the generic Linux package, and only to whether the
        // local OS is Synology; otherwise the request default is used.
        if (packageRequest.getPackageOs() == PackageStorageConstants.PACKAGE_OS.LINUX) {
            packageRequest.setDownload(OsUtils.isSynology());
        }
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Company and product names from the running product version are passed into the installer
        // options along with the transporter port.
        ProductVersion productVersion = VersionService.getProductVersion();
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(port)
                .setPackageFile(packageResponse.getPackageFile())
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName());

        // Unlike remove and detectOrInjectKey, this endpoint has no proxy info; the proxy DTO is
        // put on each request instead.
        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        // One implementation instance serves both the detect and deploy calls below.
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setProgressListener(pl.withSpan(0, 10));
        // Detection takes the first 0–10 share of the listener's span; its result decides update
        // versus fresh install below.
        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);

        // Throws ExecutionStoppedException if the operation was stopped during detection, so no
        // deploy starts after a cancel.
        pl.assertNotStopped();

        // Force is always on, and update is true only when detection found an installed
        // transporter; the deploy uses the 10–90 share of the span.
        DeployPackageRequest deployRequest =
                new DeployPackageRequest()
                        .setEndpointInfo(endpoint)
                        .setTarget(isAgent ? PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER : PackageDeploymentService.TARGET.TRANSPORTER)
                        .setTargetFolder("/opt/acme/transporter")
                        .setProgressListener(pl.withSpan(10, 90))
                        .setForce(true)
                        .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                        .setUpdate(detectResponse.isTransporterInstalled())
                        .setOptions(options);
        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // A remote FAILURE becomes an exception carrying the exit code, which deploy and upgrade
        // then log and wrap.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()), deployResponse.getExitCode());
        }

        // Only a fresh DEPLOYED result pauses for 10 000 ms before returning; ALREADY_EXIST
        // returns at once.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            Utils.sleepPeacefully(10000L);
        }

        DeployTransporterResponse.RESULT result;
        // Only DEPLOYED and ALREADY_EXIST are mapped; any other result raises
        // FeatureNotSupportedException to the caller.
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

    //endregion

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        // Physical hosts have no backing virtual machine, so this always returns null.
        return null;
    }

    /**
     * Rebuilds SSH connection details from the host's stored physical deployment info and returns
     * null if any step throws.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        try {
            // The lookup runs inside gr's read closure so the host can be reattached and its
            // related entities navigated.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // Reattaching first lets the deployment info, machine and discovery item be
                    // loaded from the passed-in host.
                    TransporterHost localTh = gr.reattach(th);
                    PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                    PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                    // The proxy is resolved from the deployment info through gr; without one, the
                    // proxy DTO below is set to null.
                    TransporterHost proxyTransporter = localTh.getProxyTransporterFromDeploymentInfo(gr);
                    // Uses the inherited three-argument overload with the machine's hostname or
                    // IP, the discovery item's SSH port, and its stored credentials.
                    SshConnectionInfo connectionInfo = getSshConnectionInfo(pm.getHostnameOrIp(),
                            di.getSshPort(),
                            CommonUtils.getEntranceCredentials(
                                    physicalDiscoveryItemService.getCredentials(di)));
                    TransporterHostProxyInfoDto transporterHostProxyInfoDto = proxyTransporter != null ? proxyTransporter.toTransporterHostProxyInfoDto() : null;
                    connectionInfo.setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);
                    // Unchecked cast to the closure's generic type; the caller receives it as
                    // SshConnectionInfo.
                    return (T) connectionInfo;
                }
            });
        } catch (Exception e) {
            // Any exception, including a missing deployment info or machine, is printed and turned
            // into a null result, so callers must handle null.
            e.printStackTrace();
            return null;
        }
    }
}
