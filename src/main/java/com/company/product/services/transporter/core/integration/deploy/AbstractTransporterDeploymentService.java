/*
 * Deploys a transporter to a Linux host over SSH and keeps its host record and key in step with
 * the remote machine. Subclasses say how to find the host's virtual machine and its SSH connection
 * info. checkTransporterVm uses both to confirm the VM is powered on, to sync the stored host
 * address with the VM's first IP, and then to test an SSH login. deployTransporterSsh fetches the
 * installer package and its dependencies from package storage, detects an existing install, and
 * then deploys. injectKey can first clear the remote certificate, then injects a key and maps the
 * deployment results to transporter results.
 */
package com.company.product.services.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.exception.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterDeploymentService {
    /**
     * The first alerter gets this class's messages and errors; the second one's logger is passed
     * as the second logger to each SSH and deployment service created here.
     */
    @Autowired @Qualifier("AlerterTransporter") protected Alerter alerter;
    @Autowired @Qualifier("AlerterDump") protected Alerter alerterDump;
    @Autowired protected GenericResolver gr;
    @Autowired protected PackageStorageService packageStorageService;
    @Autowired private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Builds a 10-character string of ASCII letters and digits; start and end of 0 let
     * RandomStringUtils use its whole default range, and SecureRandom supplies the randomness.
     */
    protected String createPassword() {
        return RandomStringUtils.random(10, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * When getTransporterVm returns null, the power and IP checks are skipped but the SSH check
     * still runs; an off VM or one with no IP throws before SSH is tried.
     */
    public void checkTransporterVm(TransporterHost th) throws Exception {
        var transporterVm = getTransporterVm(th);

        if (transporterVm != null) {
            // The refreshed object replaces the one from getTransporterVm, so the power state and
            // IP list below are read after the refresh.
            transporterVm = hypervisorDiscoveryService.refresh(transporterVm, DummyStopListener.INSTANCE);
            if (!VmSummaryProvider.POWER_STATE.ON.equals(transporterVm.getPowerState())) {
                throw new TransporterVmPoweredOffException();
            }
            var ipAddresses = hypervisorDiscoveryService.getIpAddresses(transporterVm);
            if (ipAddresses.isEmpty()) {
                throw new TransporterVmNoIpAddressException();
            }
            String primaryIpAddress = ipAddresses.get(0);
            if (!primaryIpAddress.equals(th.getHost())) {
                th.setHostNoRollback(primaryIpAddress);
                gr.save(th);
            }
        }
        checkSshConnection(getSshConnectionInfo(th));
    }

    /**
     * The check passes only if connectToSsh returns without throwing; the connection is opened
     * just to prove it can be made and is closed at once.
     */
    protected void checkSshConnection(SshConnectionInfo sshConnectionInfo) throws Exception {
        // A subclass returning null connection info turns the SSH check into a no-op.
        if (sshConnectionInfo == null) return;

        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    // A failure while closing is only logged, so it never replaces a successful
                    // connect, and it never hides the exception from a failed one.
                    alerter.error(t);
                }
            }
        }
    }

    protected abstract VirtualMachine getTransporterVm(TransporterHost th);

    protected abstract SshConnectionInfo getSshConnectionInfo(TransporterHost th);

    /**
     * Uses the default appliance SSH port and always targets Ubuntu.
     */
    protected SshConnectionInfo getSshConnectionInfo(String host, EntranceCredentials credentials) {
        return getSshConnectionInfo(host, CommonConstants.DEFAULT_VA_SSH_PORT, credentials);
    }

    protected SshConnectionInfo getSshConnectionInfo(String host, Integer port, EntranceCredentials credentials) {
        return new SshConnectionInfo(host, port, SshConnectionInfo.TARGET_OS.UBUNTU, credentials);
    }

    /**
     * Runs in order: fetch package, detect, check for stop, deploy, wait, map result; a FAILURE
     * result or an unmapped one throws instead of returning.
     */
    protected DeployTransporterResponse deployTransporterSsh(
            ProgressListener pl,
            String targetHost,
            EntranceCredentials entranceCredentials,
            TransporterHost th,
            Integer sshPort,
            TransporterHost proxyTransporterHost
    ) throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setDownload(OsUtils.isSynology());
        // Whether storage downloads the package is decided by OsUtils.isSynology().
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Each storage dependency keeps its file and success condition, and every one gets its
        // third flag set to true.
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
                .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
                .collect(Collectors.toList());

        var options = new TransporterPackageOptions()
                .setPort(th.getPort())
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setInjectKey(th.getRuntimeInfo().getKey() == null);

        var endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setPort(sshPort == null ? CommonConstants.DEFAULT_VA_SSH_PORT : sshPort)
                .setCredentials(entranceCredentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX);

        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
                .setEndpoint(endpoint)
                .setProgressListener(pl.withSpan(0, 10))
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);

        // Checked between detection and deployment, so a stop request aborts before any install
        // starts.
        pl.assertNotStopped();

        var deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setUpdate(detectResponse.isInstalled())
                .setOptions(options)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);
        // The exit code goes both into the localized message and onto the exception.
        if (DeployPackageResponse.RESULT.FAILURE == deployResponse.getResult()) {
            var exitCode = deployResponse.getExitCode();
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", exitCode), exitCode);
        }
        // The fixed wait runs for both DEPLOYED and ALREADY_EXIST before the result is returned.
        Utils.sleepPeacefully(CommonConstants.TRANSPORTER_START_WAIT_TIME);

        DeployTransporterResponse.RESULT result;
        // FAILURE was already turned into an exception above, so only DEPLOYED and ALREADY_EXIST
        // map here; any other result throws FeatureNotSupportedException.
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
        // The key and fingerprint are passed on from the deployment response as they are.
        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    /**
     * Opens one deployment service for both remote steps; the proxy info, when present, is set on
     * the endpoint and again on each request.
     */
    public DetectOrInjectKeyResponse injectKey(
            TransporterHost th,
            String hostNameOrIP,
            EntranceCredentials credentials,
            boolean isClearCertificate,
            Integer sshPort,
            TransporterHost proxyTransporterHost
    ) throws PackageDeploymentServiceException {
        alerter.l7info("service.abstract.transporter.deployment.transporter.inject.key", th);
        var endpointInfo = new EndpointInfo()
                .setHostname(hostNameOrIP)
                .setPort(sshPort)
                .setCredentials(credentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                .setOs(PackageDeploymentService.OS.LINUX)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        // A failed certificate clear is only logged, and key injection still goes ahead.
        if (isClearCertificate) {
            final String certificateFilePath = "/opt/nakivo/transporter/certificate.pem";
            var clearCertificateRequest = new ClearCertificateRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(certificateFilePath)
                    .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());
            var removeResponse = packageDeploymentService.clearCertificate(clearCertificateRequest);
            if (removeResponse.getResult() == ClearCertificateResponse.RESULT.FAILURE) {
                alerter.error("service.abstract.transporter.deployment.transporter.clear.certificate");
            }
        }

        String bhsvcIdFilePath = "/opt/nakivo/transporter/bhsvc.id";
        // Detect-only is off and inject-only is on, so the remote side is asked to write the key
        // to the id file.
        var detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                .setEndpointInfo(endpointInfo)
                .setTargetFile(bhsvcIdFilePath)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                .setDetectOnly(false)
                .setInjectOnly(true);

        var response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

        DetectOrInjectKeyResponse.RESULT result;
        // NOT_EXIST is passed through as a result rather than an error; any result outside the
        // three mapped values throws FeatureNotSupportedException.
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
    }

}
