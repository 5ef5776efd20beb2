/*
 * Installs, upgrades, removes and checks the transporter package on a Linux host over SSH, using a
 * new PackageDeploymentServiceImpl for each call. Both deploy and upgrade go through
 * deployTransporterSsh. That method fetches the installer from package storage, detects whether
 * the transporter is already installed, and deploys or updates it. After a fresh install it
 * uploads and runs an NBD configuration script over a separate SSH connection. Deploy and upgrade
 * record progress on the transporter host at 10 before the work and 100 after it. Every public
 * operation wraps any Throwable in ProxmoxTransporterDeploymentServiceException.
 */
package com.company.product.hypervisors.proxmox.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.DeployProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.DetectOrInjectProxmoxTransporterKeyRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.RemoveProxmoxDeploymentInfoRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.UpgradeProxmoxTransporterRequest;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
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
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.UploadStreamRequest;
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
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.Utils;

import java.io.InputStream;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxTransporterDeploymentService extends AbstractTransporterDeploymentService {

    /**
     * Classpath resource path that StreamUtils.getResourceAsStream opens, whose contents are
     * uploaded to the target.
     */
    private static final String CONFIGURE_NBD_SCRIPT_FILE = "proxmox/configure_nbd.sh";
    /**
     * Name the script gets in /tmp on the target host, and the name it is run and deleted under.
     */
    private static final String CONFIGURE_NBD_SCRIPT_FILE_NAME = "configure_nbd.sh";
    /**
     * 10 * 60 * 1000 = 600 000, the longest time the script run may take, given to
     * ExecuteRequest.Builder.setMaxExecTimeout.
     */
    private static final int MAX_CONFIGURE_NBD_SCRIPT_TIMEOUT = 10 * 60 * 1000;

    /**
     * Used only by deploy and upgrade, to record the progress of the transporter host at 10 and at
     * 100.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Fresh deployment with injectKey false. Any Throwable, including unchecked errors, is logged
     * under the host's prefix and rethrown wrapped, so callers see a single checked exception
     * type.
     */
    public DeployTransporterResponse deploy(DeployProxmoxTransporterRequest request) throws ProxmoxTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");
            transporterHostService.setProgress(th, 10);
            // The inner steps get the 15–95 span of the request's listener, between the 10 and 100
            // written to the host record.
            DeployTransporterResponse response = deployTransporterSsh(request.getProgressListener().withSpan(15,95),
                    th.getHost(), th.getPort(), request.getSshPort(),
                    request.getEntranceCredentials(), request.getProxyTransporterHost(), false);
            transporterHostService.setProgress(th, 100);

            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish",
                    response.toString());
            return response;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed",
                    Utils.getDescription(t));
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Same SSH path as deploy, but a key is injected only when the host's runtime info holds no
     * key yet, so a host that already has a key keeps it. The result is always SUCCEEDED, carrying
     * the deploy response's key, whether the package was DEPLOYED or ALREADY_EXIST. Failures are
     * also logged in full through alerter.error before being wrapped.
     */
    public UpgradeTransporterResponse upgrade(UpgradeProxmoxTransporterRequest request) throws ProxmoxTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());
            transporterHostService.setProgress(th, 10);
            DeployTransporterResponse response = deployTransporterSsh(request.getProgressListener().withSpan(15,95),
                    th.getHost(), th.getPort(), request.getSshPort(),
                    request.getEntranceCredentials(), request.getProxyTransporterHost(),
                    th.getRuntimeInfo().getKey() == null);
            transporterHostService.setProgress(th, 100);
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed",
                    Utils.getDescription(t));
            alerter.error(t);
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Runs the remote uninstaller through PackageDeploymentService. Proxy info is set only when
     * the request names a proxy transporter host. Progress goes to a local listener that the
     * caller never sees.
     */
    public void remove(RemoveProxmoxDeploymentInfoRequest request) throws ProxmoxTransporterDeploymentServiceException {
        try {
            alerter.l7info("proxmox.services.transporter.deployment.destroy", request.getHost());

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost()).setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setCredentials(request.getEntranceCredentials());
            // Local listener with range 0–100 and a null third argument; its reports go nowhere
            // outside this method.
            ProgressListener pl = ProgressListener.create(0, 100, null);

            // The "-s" flag is part of the same string, so the whole command goes in as one
            // uninstall script entry.
            final String uninstallScriptFile = "/opt/examplesoft/transporter/uninstall -s";

            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setProgressListener(pl)
                    .setUninstallScripts(new String[]{uninstallScriptFile})
                    .setEndpoint(endpointInfo)
                    ;
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Checks for, or writes, the key in a fixed file on the target, and maps the deploy library's
     * result onto the transporter result enum. When detectOnly is true, only detection is
     * requested. The proxy info is set on both the endpoint and the request.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectProxmoxTransporterKeyRequest request) throws ProxmoxTransporterDeploymentServiceException {
        try {
            alerter.l7info("proxmox.services.transporter.detect.inject.key",
                    request.getHost(), request.isDetectOnly());

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.LINUX)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setHostname(request.getHost()).setPort(request.getSshPort())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setCredentials(request.getEntranceCredentials());
            // Target file on the remote host that holds the key that is detected or injected.
            String bhsvcIdFilePath = "/opt/examplesoft/transporter/bhsvc.id";
            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setDetectOnly(request.isDetectOnly());
            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response =
                    packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);
            // A remote FAILURE becomes a PackageDeploymentServiceException carrying the exit code,
            // which the catch below then wraps again.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.detect.inject.key.remote.failed", response.getExitCode()), response.getExitCode());
            } else {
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
                    // Any other library result, such as one added to that enum later, is rejected
                    // and also ends up wrapped.
                    default:
                        throw new FeatureNotSupportedException("unsupported result: " + response.getResult());
                }
                return new DetectOrInjectKeyResponse(result, response.getKey());
            }
        } catch (Throwable t) {
            throw new ProxmoxTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Fixed order: get the package, detect (0–10 of pl), check for a stop, deploy (10–90), then
     * configure only on a fresh install. sshPort is used to reach the host; port is passed to the
     * package options. Proxy info travels in the detect and deploy requests, not on the endpoint,
     * and the configuration step takes it from deployRequest.
     */
    private DeployTransporterResponse deployTransporterSsh(ProgressListener pl, String targetHost, Integer port, Integer sshPort,
                                                           EntranceCredentials entranceCredentials,
                                                           TransporterHost proxyTransporterHost,
                                                           boolean injectKey)
            throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        // The package is always the Linux x86_64 transporter installer. The download flag is true
        // only when OsUtils.isSynology() reports true.
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setDownload(OsUtils.isSynology());
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        ProductVersion productVersion = VersionService.getProductVersion();

        // Package options take the transporter port, the stored installer file, and the company
        // and product names from the running product's version. They also carry whether the
        // installer should inject a key.
        TransporterPackageOptions options = new TransporterPackageOptions()
                .setPort(port)
                .setPackageFile(packageResponse.getPackageFile())
                .setCompanyFull(productVersion.getCompanyFull())
                .setProductName(productVersion.getProductName())
                .setInjectKey(injectKey)
                ;

        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost).setPort(sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                .setProgressListener(pl.withSpan(0, 10));
        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);
        // If the listener was stopped during detection, this throws ExecutionStoppedException
        // before anything is installed on the target.
        pl.assertNotStopped();
        // The deploy always forces, and runs as an update when detection found a transporter
        // already installed. For example, a host with an existing install gets setUpdate(true).
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setTargetFolder("/opt/examplesoft")
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                .setUpdate(detectResponse.isTransporterInstalled())
                .setOptions(options);
        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);
        // A remote FAILURE is raised with its exit code in the message and in the exception.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", deployResponse.getExitCode()), deployResponse.getExitCode());
        } else {
            // A fresh install waits 10 000 ms before the result is mapped and the configuration
            // script runs; ALREADY_EXIST returns without waiting.
            if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
                Utils.sleepPeacefully(10_000L);
            }
            DeployTransporterResponse.RESULT result;
            switch (deployResponse.getResult()) {
                case DEPLOYED:
                    result = DeployTransporterResponse.RESULT.DEPLOYED;
                    break;
                case ALREADY_EXIST:
                    result = DeployTransporterResponse.RESULT.ALREADY_EXIST;
                    break;
                // Any result other than DEPLOYED or ALREADY_EXIST is rejected as unsupported.
                default:
                    throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
            }
            // Only a fresh DEPLOYED result runs the NBD script; ALREADY_EXIST skips it. Errors in
            // the script never change the result returned here.
            if (DeployTransporterResponse.RESULT.DEPLOYED.equals(result)) {
                execConfigurationScript(endpoint, deployRequest.getTransporterHostProxyInfoDto(), pl);
            }
            return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
        }
    }

    /**
     * Best-effort step: every Throwable is logged and swallowed, so a failed upload or script run
     * never fails the deployment. The connection is closed and pl reports 100 in the finally
     * block, on every path. The same builder is used for both commands, reset before each build.
     */
    private void execConfigurationScript(EndpointInfo endpointInfo, TransporterHostProxyInfoDto proxyInfoDto, ProgressListener pl) {
        Connection connection = null;
        try {
            // Opened as an Ubuntu target with a 60 000 read timeout, using the endpoint's host,
            // SSH port and credentials.
            SshConnectionInfo connectionInfo = new SshConnectionInfo(
                    endpointInfo.getHostname(),
                    endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU,
                    endpointInfo.getCredentials())
                    .setReadTimeout(60_000);
            // Proxy info from the deploy request is applied, so this connection takes the same
            // route as the deployment.
            connectionInfo.setTransporterHostProxyInfoDto(proxyInfoDto);

            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);

            ExecuteRequest.Builder builder = new ExecuteRequest.Builder()
                    .setConnection(connection)
                    .setStopListener(pl);

            // A stopped listener throws here, and that exception lands in the catch below and is
            // only logged. The script is then skipped without failing the deploy, and the finally
            // block still reports 100.
            pl.assertNotStopped().report(20);

            // The builder must be configured from the connection info before the execute requests
            // are built from it.
            ssh.configureBuilder(connectionInfo, builder);

            // try-with-resources closes the resource stream once the upload ends, whether it
            // succeeded or threw.
            try ( InputStream is = StreamUtils.getResourceAsStream(CONFIGURE_NBD_SCRIPT_FILE)) {
                UploadStreamRequest uploadStreamRequest = new UploadStreamRequest()
                        .setConnection(connection)
                        .setStream(is)
                        .setUploadPath("/tmp")
                        .setFileName(CONFIGURE_NBD_SCRIPT_FILE_NAME);
                ssh.uploadStream(uploadStreamRequest);
            }

            final String scriptPath = "/tmp/" + CONFIGURE_NBD_SCRIPT_FILE_NAME;
            // reset() clears the builder's earlier command state before the script command is
            // built with the long timeout.
            ExecuteRequest executeRequest = builder
                    .reset()
                    .setMaxExecTimeout(MAX_CONFIGURE_NBD_SCRIPT_TIMEOUT)
                    .build("bash " + scriptPath);
            // The result of the run is not inspected, so a nonzero exit from the script does not
            // stop the cleanup below.
            ssh.execCmd(executeRequest);

            /* cleanup removing the script */
            ssh.execCmd(builder.reset().build("rm -rf " + scriptPath));
        } catch (Throwable t) {
            // Logged only; the caller's deploy still returns normally.
            alerter.error(t);
        } finally {
            // Stays null when connectToSsh threw, so there is nothing to close.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            // Runs even after a failure, so the listener always ends at 100.
            pl.report(100);
        }
    }

    /**
     * Always returns null.
     */
    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null;
    }

    /**
     * Always returns null.
     */
    @Override
    protected SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        return null;
    }

}
