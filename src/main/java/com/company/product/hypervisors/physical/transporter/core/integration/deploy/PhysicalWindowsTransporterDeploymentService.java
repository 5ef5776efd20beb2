/*
 * Deploys, upgrades, uninstalls and checks the identity key of the transporter service on a
 * Windows host reached over CIFS, optionally through a proxy transporter host. The four public
 * operations each build an EndpointInfo for Windows over CIFS and hand a request to a new
 * PackageDeploymentServiceImpl, then translate its result into transporter-level responses. deploy
 * and upgrade share deployTransporterCifs, while it and remove both use createPackageOptions to
 * fetch the transporter package from package storage and attach product branding, ports and
 * dependencies. Every public method wraps any Throwable into
 * PhysicalTransporterDeploymentServiceException, so callers see a single checked exception type.
 */
package com.company.product.hypervisors.physical.transporter.core.integration.deploy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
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
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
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
 * Spring singleton with no mutable state of its own; each call creates its own
 * PackageDeploymentServiceImpl, so concurrent calls share only the injected services.
 */
@Service
public class PhysicalWindowsTransporterDeploymentService {
    /**
     * Receives the start, finish and failure messages, and its logger becomes the main logger of
     * every PackageDeploymentServiceImpl built here.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;
    /**
     * Only its logger is used, as the second logger passed to each PackageDeploymentServiceImpl.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private PackageStorageService packageStorageService;
    /**
     * Read by createPackageOptions for the skip-VC-redistributable flag.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Fresh install of the agent package on the request's host, reporting progress on the
     * TransporterHost at 10 before and 100 after the remote work.
     */
    public DeployTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();

        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.start", new Object[0]);

            transporterHostService.setProgress(th, 10);
            // update=false requests a new install, and isAgent=true selects the
            // PHYSICAL_TRANSPORTER target and the PHYSICAL_WINDOWS package.
            DeployTransporterResponse response = deployTransporterCifs(request.getProgressListener(), th, request.getEntranceCredentials(), false, request.getProxyTransporterHost(), true);
            transporterHostService.setProgress(th, 100);

            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.finish", new Object[]{response.toString()});
            return response;

        } catch (Throwable t) {
            // Any failure, including a stop requested through the progress listener, is logged
            // against the host and rethrown wrapped; progress is not reset here.
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.deployment.failed", new Object[]{Utils.getDescription(t)});
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Reinstalls the package with update=true. The agent package is used only when the host's type
     * is PHYSICAL; for any other type the generic Windows transporter package and TRANSPORTER
     * target are chosen.
     */
    public UpgradeTransporterResponse upgrade(UpgradePhysicalTransporterRequest request) throws PhysicalTransporterDeploymentServiceException {
        TransporterHost th = request.getTransporterHost();

        try {
            alerter.l7info(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.start", new Object[]{th.getName()});
            transporterHostService.setProgress(th, 10);


            // Update package
            DeployTransporterResponse response = deployTransporterCifs(
                    request.getProgressListener(),
                    th,
                    request.getEntranceCredentials(),
                    true,
                    request.getProxyTransporterHost(),
                    TransporterHost.TYPE.PHYSICAL.equals(th.getType())
            );

            transporterHostService.setProgress(th, 100);
            // Reports SUCCEEDED whether the remote side answered DEPLOYED or ALREADY_EXIST,
            // passing on the key but not the fingerprint.
            return new UpgradeTransporterResponse(
                    UpgradeTransporterResponse.RESULT.SUCCEEDED,
                    response.getKey()
            );
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(new Identifiable[]{th}), "services.transporter.upgrade.failed", new Object[]{Utils.getDescription(t)});
            // Unlike deploy, the upgrade failure path also hands the whole throwable to the
            // alerter, not just its description.
            alerter.error(t);
            throw new PhysicalTransporterDeploymentServiceException(t);
        }

    }

    /**
     * Uninstalls the transporter from the request's host over CIFS, through the proxy transporter
     * host when one is given.
     */
    public void remove(RemovePhysicalDeploymentInfoRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.deployment.destroy", new Object[]{request.getHost()});

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                    .setHostname(request.getHost())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost())
                            ? null
                            : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            // Uninstall always uses the agent options, so it targets the physical Windows package
            // whatever kind of host it was installed as.
            boolean isAgent = true;
            ProductVersion productVersion = VersionService.getProductVersion();
            // Builds the full package options, which fetches the package from storage, so a
            // storage failure also makes the uninstall fail.
            WindowsTransporterPackageOptions options = createPackageOptions(productVersion, isAgent);

            UninstallPackageRequest uninstallPackageRequest = new UninstallPackageRequest()
                    .setEndpoint(endpointInfo)
                    .setOptions(options);

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            packageDeploymentService.uninstall(uninstallPackageRequest);
        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Asks the remote host whether the transporter identity file exists and, unless detect-only is
     * set, writes a key into it.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectPhysicalTransporterKeyRequest request) throws PhysicalTransporterDeploymentServiceException {
        try {
            alerter.l7info("physical.services.transporter.detect.inject.key", new Object[]{request.getHost(), Boolean.valueOf(request.isDetectOnly())});

            EndpointInfo endpointInfo = new EndpointInfo()
                    .setOs(PackageDeploymentService.OS.WINDOWS)
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                    .setHostname(request.getHost())
                    .setTransporterHostProxyInfoDto(Objects.isNull(request.getProxyTransporterHost())
                            ? null
                            : PhysicalUtils.toTransporterHostProxyInfoDto(request.getProxyTransporterHost()))
                    .setCredentials(request.getEntranceCredentials());

            String targetFolder = MessageFormat.format("smb://{0}/C$/Program Files/{1}/", request.getHost(), VersionService.getProductVersion().getProductName());

            String transporterFolder = targetFolder + "transporter" + "/";
            String bhsvcIdFilePath = transporterFolder + "bhsvc.id";

            DetectOrInjectKeyRequest detectOrInjectKeyRequest = new DetectOrInjectKeyRequest()
                    .setEndpointInfo(endpointInfo)
                    .setTargetFile(bhsvcIdFilePath)
                    .setDetectOnly(request.isDetectOnly());

            PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse response = packageDeploymentService.detectOrInjectKey(detectOrInjectKeyRequest);

            // A FAILURE result becomes an exception carrying the remote exit code and a localized
            // message; the outer catch then wraps it again.
            if (response.getResult() == com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse.RESULT.FAILURE) {
                throw new PackageDeploymentServiceException(
                        Lang.get("services.transporter.detect.inject.key.remote.failed", new Object[]{response.getExitCode()}),
                        response.getExitCode()
                );
            } else {
                DetectOrInjectKeyResponse.RESULT result;
                // Maps the deploy-core result onto the transporter enum of the same names; any
                // other value, for instance a constant added later, is rejected with
                // FeatureNotSupportedException.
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

        } catch (Throwable t) {
            throw new PhysicalTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Shared install/update path: builds package options and a Windows CIFS endpoint, runs the
     * remote deployment, and maps its result. update distinguishes reinstall from fresh install,
     * and isAgent picks both the package OS and the deployment target.
     */
    private DeployTransporterResponse deployTransporterCifs(ProgressListener pl, TransporterHost th, EntranceCredentials credentials, boolean update, TransporterHost proxyTransporterHost, boolean isAgent) throws ExecutionStoppedException, PackageDeploymentServiceException, PackageStorageException {
        String targetHost = th.getHost();

        ProductVersion productVersion = VersionService.getProductVersion();
        WindowsTransporterPackageOptions options = createPackageOptions(productVersion, isAgent);

        // The proxy is converted here and again for the request below; both conversions come from
        // the same proxyTransporterHost.
        EndpointInfo endpoint = new EndpointInfo()
                .setHostname(targetHost)
                .setCredentials(credentials)
                .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.CIFS)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)
                        ? null
                        : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setOs(PackageDeploymentService.OS.WINDOWS);

        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(alerter.getLogger(), alerterDump.getLogger());

        // Throws ExecutionStoppedException if the operation was stopped, before any remote work
        // starts.
        pl.assertNotStopped();
        DeployPackageRequest deployRequest = new DeployPackageRequest()
                .setEndpointInfo(endpoint)
                .setTarget(isAgent ? PackageDeploymentService.TARGET.PHYSICAL_TRANSPORTER : PackageDeploymentService.TARGET.TRANSPORTER)
                .setProgressListener(pl.withSpan(10, 90))
                .setForce(true)
                .setTransporterHostProxyInfoDto(Objects.isNull(proxyTransporterHost)
                        ? null
                        : PhysicalUtils.toTransporterHostProxyInfoDto(proxyTransporterHost))
                .setUpdate(update)
                .setOptions(options);

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);
        // FAILURE is checked before the mapping below so the caller gets the remote exit code
        // rather than an unsupported-result error.
        if (deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            throw new PackageDeploymentServiceException(
                    Lang.get("services.transporter.deployment.remote.failed", new Object[]{deployResponse.getExitCode()}),
                    deployResponse.getExitCode()
            );
        }

        if (deployResponse.getResult() == DeployPackageResponse.RESULT.DEPLOYED) {
            // Blocks the calling thread for 10 000 ms, only after a fresh DEPLOYED result;
            // ALREADY_EXIST returns without waiting.
            Utils.sleepPeacefully(10000L);
        }

        DeployTransporterResponse.RESULT result;
        // Only DEPLOYED and ALREADY_EXIST are accepted here; any other result throws
        // FeatureNotSupportedException.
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

        // Carries the key and fingerprint reported by the remote deployment back to deploy and
        // upgrade.
        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    /**
     * Fetches the transporter package for the chosen OS from package storage and assembles the
     * options the installer needs: package file, dependencies, ports, product branding, version
     * and the VC-redistributable switch.
     */
    private WindowsTransporterPackageOptions createPackageOptions(ProductVersion productVersion, boolean isAgent) throws PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                .setPackageOs(isAgent ? PackageStorageConstants.PACKAGE_OS.PHYSICAL_WINDOWS : PackageStorageConstants.PACKAGE_OS.WINDOWS)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z);
        if (!isAgent) {
            // The download flag is set only for non-agent packages, and is true only on the two
            // platforms OsUtils checks; agent requests leave the request's default.
            packageRequest.setDownload(OsUtils.isNetGear() || OsUtils.isSynology());
        }

        // Throws PackageStorageException when the package cannot be supplied, which propagates to
        // the public method and is wrapped there.
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Copies each storage dependency into the deploy-core Dependency type, keeping its file,
        // success condition and optional flag; an empty list gives an empty list.
        List<Dependency> dependencies = packageResponse.getDependencies().stream().map(it -> new Dependency(it.getFile(), it.getSuccessOn(), it.isOptional())).collect(Collectors.toList());
        // Defaults to false, so the VC redistributable is installed unless this setting is
        // explicitly true.
        boolean skipVcRedist = settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);

        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        options
                .setPackageFile(packageResponse.getPackageFile())
                .setDependencies(dependencies)
                .setPort(CommonConstants.DEFAULT_TRANSPORTER_PORT)
                .setProductName(productVersion.getProductName())
                .setCompanyFull(productVersion.getCompanyFull());

        // Port range bounds come from CommonConstants and the install-type UUID is a fixed string,
        // identical for agent and non-agent packages.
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
        return options;
    }


}
