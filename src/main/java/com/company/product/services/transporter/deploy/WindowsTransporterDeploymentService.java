/*
 * Deploys, upgrades, uninstalls and injects keys for a transporter agent on Windows hosts over
 * CIFS. Each public method turns its request into an EndpointInfo and a call on a new
 * PackageDeploymentServiceImpl. deploy and upgrade share deployTransporterCifs and differ only in
 * the update flag and in where the proxy host comes from. deploy, upgrade and remove get their
 * package options from createPackageOptions, which fetches the Windows x86_64 7z transporter
 * package from storage and fills in product version data and one setting. Every public method
 * wraps any Throwable in WindowsTransporterDeploymentServiceException, so a remote FAILURE result,
 * first raised as PackageDeploymentServiceException with the exit code, reaches callers in that
 * wrapper.
 */
package com.company.product.services.transporter.deploy;

import com.company.product.constants.CommonConstants;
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
import com.company.product.services.deploy.core.call.UninstallPackageRequest;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.deploy.call.DeployWindowsTransporterRequest;
import com.company.product.services.transporter.deploy.call.DetectOrInjectWindowsTransporterKeyRequest;
import com.company.product.services.transporter.deploy.call.RemoveWindowsDeploymentInfoRequest;
import com.company.product.services.transporter.deploy.call.UpgradeWindowsTransporterRequest;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton that keeps no per-call state: every operation builds its own
 * PackageDeploymentServiceImpl from the two alerters' loggers, so concurrent calls share only the
 * injected collaborators.
 */
@Service
public class WindowsTransporterDeploymentService {

    /**
     * Main alerter, used for the host-prefixed start, finish and failure messages; its logger is
     * also the first logger of every PackageDeploymentServiceImpl created here.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Used only for its logger, which is the second logger of every PackageDeploymentServiceImpl;
     * no messages are written through it directly.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;


    /**
     * Receives the 10 and 100 progress marks that deploy and upgrade set around the remote work.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Used only by createPackageOptions, to find the package file and its dependencies.
     */
    @Autowired
    private PackageStorageService packageStorageService;

    /**
     * Read only for the flag that skips the VC redistributable.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Used only by deploy, which takes the proxy from the host's deployment info; upgrade takes
     * its proxy from the request instead.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * CIFS transporter deployment with the typical parameters (username, password)
     */
    public DeployTransporterResponse deploy(DeployWindowsTransporterRequest request) throws WindowsTransporterDeploymentServiceException {
        // Read before the try so the catch block can prefix the failure message with the host.
        TransporterHost th = request.getTransporterHost();

        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.start", new Object[0]);
            transporterHostService.setProgress(th, 10);

            // The proxy may be null; deployTransporterCifs then leaves the proxy info unset on
            // both the endpoint and the deploy request.
            TransporterHost proxyTransporter = transporterDiscoveryService.getProxyTransporterFromDeploymentInfo(th);

            DeployTransporterResponse response = deployTransporterCifs(
                    request.getProgressListener(),
                    request.getUsername(),
                    request.getPassword(),
                    false,
                    th,
                    proxyTransporter);

            // Reached only when deployTransporterCifs returns normally, that is with DEPLOYED or
            // ALREADY_EXIST.
            transporterHostService.setProgress(th, 100);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.finish", new Object[]{response.toString()});

            return response;
        } catch (Throwable t) {
            // Throwable is caught, so a stopped listener or a storage error is also logged as a
            // deployment failure and rethrown wrapped; the host's progress stays at the last value
            // set.
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.failed", new Object[]{Utils.getDescription(t)});
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    public UpgradeTransporterResponse upgrade(UpgradeWindowsTransporterRequest request) throws WindowsTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();

        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", new Object[]{th.getName()});
            transporterHostService.setProgress(th, 10);

            // Same path as deploy, but with update set to true and the proxy host taken directly
            // from the request.
            DeployTransporterResponse response = deployTransporterCifs(
                    request.getProgressListener(),
                    request.getUsername(),
                    request.getPassword(),
                    true, //This is an upgrade
                    th,
                    request.getProxyTransporterHost());

            transporterHostService.setProgress(th, 100);

            // Always reports SUCCEEDED on return; the distinction between DEPLOYED and
            // ALREADY_EXIST is dropped and only the key is passed on.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", new Object[]{Utils.getDescription(t)});
            // Unlike deploy, the throwable itself is also passed to the alerter after the
            // formatted failure message.
            this.alerter.error(t);
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * CIFS transporter destroy with the typical parameters (host, username, password)
     */
    public void remove(RemoveWindowsDeploymentInfoRequest request) throws WindowsTransporterDeploymentServiceException {
        try {
            // Works from the host name and credentials in the request alone, with no
            // TransporterHost and no progress updates.
            alerter.l7info("hyperv.services.transporter.deployment.destroy", new Object[]{request.getHost()});

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                    .setHostname(request.getHost())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setCredentials(new UsernamePasswordCredentials(request.getUsername(), request.getPassword()));

            // Options come from the same builder as deployment, so an uninstall also queries
            // package storage; a PackageStorageException there stops the removal before any remote
            // call.
            ProductVersion productVersion = VersionService.getProductVersion();
            WindowsTransporterPackageOptions options = createPackageOptions(productVersion);

            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setEndpoint(endpointInfo)
                    .setOptions(options);

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            // No failure message is logged here, unlike in deploy and upgrade; the cause only
            // travels inside the wrapper.
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }

    public DetectOrInjectKeyResponse injectKey(DetectOrInjectWindowsTransporterKeyRequest request) throws WindowsTransporterDeploymentServiceException {
        try {
            alerter.l7info("service.abstract.transporter.deployment.transporter.inject.key", new Object[]{request.getHost()});

            // Credentials are passed through as given in the request, instead of being built from
            // a username and password.
            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                    .setHostname(request.getHost())
                    .setCredentials(request.getEntranceCredentials())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto());

            String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", request.getHost(), VersionService.getProductVersion().getProductName());
            String transporterFolder = (targetFolder + "transporter" + "/");
            String bhsvcIdFilePath = (transporterFolder + "bhsvc.id");


            // With detectOnly false and injectOnly true, the call asks for injection rather than
            // detection; the proxy info is set on the request as well as on the endpoint.
            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost()) ? null : request.getProxyTransporterHost().toTransporterHostProxyInfoDto())
                    .setDetectOnly(false)
                    .setInjectOnly(true);

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

            // FAILURE is handled before the switch so that the exit code goes into both the
            // localized message and the exception.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(Lang.get("services.transporter.detect.inject.key.remote.failed", new Object[]{response.getExitCode()}), response.getExitCode());
            }

            DetectOrInjectKeyResponse.RESULT result;
            // Maps three results of the core response one to one onto the transporter response;
            // any other value raises FeatureNotSupportedException, which the catch below also
            // wraps.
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
            throw new WindowsTransporterDeploymentServiceException(t);
        }
    }


    /**
     * Shared by deploy and upgrade. Steps, in order: build the options (storage may download
     * here), build the endpoint, check for a stop request, run the remote deploy, then turn its
     * result into a response or an exception.
     */
    private DeployTransporterResponse deployTransporterCifs(ProgressListener pl, String username, String password, boolean update, TransporterHost th, TransporterHost proxyTransporterHost) throws ExecutionStoppedException, PackageDeploymentServiceException, PackageStorageException {
        ProductVersion productVersion = VersionService.getProductVersion();
        WindowsTransporterPackageOptions options = createPackageOptions(productVersion);
        // A key is injected only when the host has no runtime key yet, so a host that already
        // holds a key keeps it through a redeploy or an upgrade.
        options.setInjectKey(th.getRuntimeInfo().getKey() == null);

        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(th.getHost())
                .setCredentials(new UsernamePasswordCredentials(username, password))
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto())
                .setOs(PackageDeploymentService.OS.WINDOWS);

        // Built anew for each call from the two alerters' loggers, with nothing kept between
        // calls.
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(this.alerter.getLogger(), this.alerterDump.getLogger());

        // Checked once, after the package lookup and before the remote deploy starts; a stop
        // request after this point is left to the listener span handed to the deploy.
        pl.assertNotStopped();

        // The span 10 to 90 lies between the 10 that the callers set before this method and the
        // 100 they set after it. force is always true; only update tells an upgrade from a fresh
        // deploy.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setUpdate(update)
                .setOptions(options)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost) ? null : proxyTransporterHost.toTransporterHostProxyInfoDto());

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);

        // A FAILURE result carries the remote exit code into the exception, which the public
        // callers then wrap.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(Lang.get("services.transporter.deployment.remote.failed", new Object[]{deployResponse.getExitCode()}), deployResponse.getExitCode());
        }

        // Only a fresh deploy waits 10 seconds (10000 ms); ALREADY_EXIST goes straight on, so
        // every DEPLOYED call takes at least that long.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            Utils.sleepPeacefully(10000L);
        }

        DeployTransporterResponse.RESULT result;
        // The default branch covers every result other than DEPLOYED and ALREADY_EXIST. FAILURE
        // has already been thrown above, so it cannot reach this switch.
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

        // The key and fingerprint are taken as-is from the remote response.
        DeployTransporterResponse response = new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());

        return response;
    }

    private WindowsTransporterPackageOptions createPackageOptions(ProductVersion productVersion) throws PackageStorageException {
        // Always asks for the Windows x86_64 7z transporter package; download is turned on only
        // when OsUtils reports one of the two platforms it checks here.
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
                .setDownload((OsUtils.isNetGear() || OsUtils.isSynology()));

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Every dependency keeps its file and success condition and gets true as its third
        // argument, whatever the storage response held.
        List<Dependency> dependencies = packageResponse.getDependencies().stream().map(it ->
                new Dependency(it.getFile(), it.getSuccessOn(), true)
        ).collect(Collectors.toList());

        // When the setting is absent, the default is false, so the VC redistributable is not
        // skipped.
        boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        options
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setPort(CommonConstants.DEFAULT_TRANSPORTER_PORT)
                .setProductName(productVersion.getProductName())
                .setCompanyFull(productVersion.getCompanyFull());

        // The control port and the data port range come from CommonConstants, not from settings,
        // so every host deployed here gets the same ports; the install type UUID is a fixed
        // literal, and the other identity fields come from the product version.
        options
                .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                .setCompany(productVersion.getCompany())
                .setWebsiteUrl(productVersion.getWebsiteUrl())
                .setSupportEmail(productVersion.getSupportEmail())
                .setProductUuid(productVersion.getProductUuid())
                .setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
                .setVersion(productVersion.getVersion())
                .setSkipVcRedist(skipVcRedist);

        // A new options object is returned on each call, so changes such as setInjectKey in
        // deployTransporterCifs affect only that one request.
        return options;
    }

}
