/*
 * Provisions, installs, upgrades, inspects and removes a transporter that runs on an EC2 instance.
 * deploy creates the instance when the host's deployment info has none. That covers choosing an
 * image, optionally a product subnet, launching, then storing key pair, key material, instance and
 * security group. While the stored state is PROVISIONED, deploy prepares the OS over SSH, installs
 * the package through deployTransporterSsh and marks the host TRANSPORTER_INSTALLED; upgrade
 * reuses that install path on an existing instance. The other public methods get the cloud client,
 * instance, subnet and security groups through helpers that reattach entities inside a resolver
 * read closure, then start, stop, query, change the instance type or adjust firewall rules.
 */
package com.company.product.hypervisors.aws.transporter.core.integration.deploy;

import ch.ethz.ssh2.Connection;

import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceRequest;
import com.company.product.hypervisors.aws.discovery.core.call.AccountInstanceResponse;
import com.company.product.hypervisors.aws.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.aws.discovery.core.exception.AwsDiscoveryServiceException;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.hypervisors.aws.discovery.core.services.SubnetService;
import com.company.product.hypervisors.aws.discovery.core.util.AwsUtils;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.call.RemoveAwsDeploymentInfoRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.call.UpgradeAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.dto.AmazonImportMetadata;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.hypervisors.aws.util.call.AwsProvisionRequest;
import com.company.product.hypervisors.aws.util.call.AwsProvisionResponse;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.PackageDeploymentServiceImpl;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.TransporterPackageOptions;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.SshCommunicationServiceException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.exception.InsufficientPermissionsException;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.integration.deploy.AbstractTransporterDeploymentService;
import com.company.product.services.transporter.core.operation.RefreshTransporterInfoOperation;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.command.CommandExecutor;
import com.company.product.utils.command.LocalCommandExecutor;
import com.company.product.utils.command.SshCommandExecutor;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.ec2.model.IpPermission;
import software.amazon.awssdk.services.ec2.model.IpRange;

/**
 * Spring service built on the shared transporter deployment base. Most public operations catch
 * every Throwable and rethrow it wrapped in AwsTransporterDeploymentServiceException. deploy first
 * turns permission failures into InsufficientPermissionsException, and isOsAccessibleViaSsh
 * reports failure as false instead.
 */
@Service
public class AwsTransporterDeploymentService extends AbstractTransporterDeploymentService {

    //<editor-fold desc="-----------------FIELDS---------------------------">
    @Autowired @Qualifier("AlerterTransporter") private Alerter alerter;
    /**
     * Second logger, passed to the SSH, command and package deployment helpers next to the main
     * alerter's logger.
     */
    @Autowired @Qualifier("AlerterDump") private Alerter alerterDump;
    /**
     * Resolver used to save entities and to reattach them inside read closures before their
     * associations are followed.
     */
    @Autowired private GenericResolver gr;
    @Autowired private TransporterHostService transporterHostService;
    @Autowired private AwsTransporterHostService awsTransporterHostService;
    @Autowired private BrandingResolver brandingResolver;
    @Autowired private AwsDiscoveryService awsDiscoveryService;
    @Autowired private VolatileObjectService volatileObjectService;
    @Autowired private SubnetService subnetService;
    @Autowired private PackageStorageService packageStorageService;
    @Autowired private LinuxTransporterManagementService linuxTransporterManagementService;
    @Autowired private RefreshTransporterInfoOperation refreshTransporterInfoOperation;

    /**
     * Static, so shared across the JVM. When true, deploy skips OS setup and package installation,
     * yet still moves a provisioned host to TRANSPORTER_INSTALLED and reports DEPLOYED with no key
     * or fingerprint.
     */
    private static boolean DO_NOT_DEPLOY_TRANSPORTER = false;
    /**
     * Lowest resize2fs version reported as supporting 64-bit; it is compared with the version
     * parsed from the host's resize2fs output.
     */
    private static final String MINIMUM_RESIZE2FS_VERSION_SUPPORT_64_BIT = "1.43";
    /**
     * Written as the version field of metadata.txt in the zip built by createMetadata.
     */
    final public static int METADATA_VERSION = 1;
    /**
     * An instance type that starts with one of these family prefixes is treated as arm64, and
     * every other type as x86_64. For example "t4g.micro" matches through t4g, while "m5.large"
     * matches none of the alternatives and stays x86_64.
     */
    public static final String GRAVITON2_INSTANCE_REGEXP = "(c6gd|m6gd|r6gd|t4g|c6gc6gn|r6g|m6g|x2gd|c6gn|rba|r8g|m7gd|r7gd|c7gn|g6).*";

    /**
     * Pretty-printing serializer for the metadata JSON; createMetadata still sets its own indent
     * on the JsonWriter it passes in.
     */
    private final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting().create();

    //</editor-fold>

    //<editor-fold desc="--------------------PUBLIC METHODS------------------">

    public DeployTransporterResponse deploy(
        DeployAwsTransporterRequest request
    ) throws AwsTransporterDeploymentServiceException, InsufficientPermissionsException {
        // Read before the try so the catch block can still prefix error logs with the host. th is
        // replaced by the returned entity after each state or info update.
        TransporterHost th = request.getTransporterHost();
        try {
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

            final Region region = deploymentInfo.getRegion();

            // Region and discovery item are reattached inside a read closure, so the item's name
            // and keys can be read later outside any closure.
            AwsDiscoveryItem di = gr.readAndReturn(
                new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() throws Exception {
                        final Region r = gr.reattach(region);
                        return (T) gr.reattach(r.getDiscoveryItem());
                    }
                }
            );

            String instanceType = deploymentInfo.getInstanceType();
            // The architecture decides both the Ubuntu image for a new instance and which package
            // build gets installed.
            AwsConstants.ARCHITECTURE architecture = instanceType.matches(GRAVITON2_INSTANCE_REGEXP) ?
                AwsConstants.ARCHITECTURE.arm64 : AwsConstants.ARCHITECTURE.x86_64;

            // Cloud client bound to the discovery item's account and this region's UUID, used for
            // the subnet check and for provisioning.
            AwsEc2Cloud awsEc2Cloud = new AwsEc2Cloud(
                di,
                region.getUuid(),
                alerter,
                brandingResolver,
                volatileObjectService
            );

            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.start");
            // Progress then runs 20–60 for provisioning and 60–95 for installation, before it is
            // set to 100.
            transporterHostService.setProgress(th, 10);

            // Stays null when no instance exists yet and is filled from the discovered instance
            // after provisioning.
            String host = null;
            if(deploymentInfo.getEc2Instance() != null) {
                host = deploymentInfo.getEc2Instance().getHostNameOrIp();
            }

            // Only a host without a stored EC2 instance goes through image selection and launch; a
            // host that has one goes straight to the state check below.
            boolean hasInstanceInitially = deploymentInfo.getEc2Instance() != null;
            if(!hasInstanceInitially) {
                AwsAccountInfo awsAccountInfo = new AwsAccountInfo(
                    di.getName(),
                    di.getAccessKey(),
                    di.getSecretAccessKey(),
                    region.getUuid()
                );
                // Hosts marked as Windows platform get a Windows HVM image and all others an
                // Ubuntu HVM image for the chosen architecture. A region with no known image
                // aborts the deploy with a localized message.
                String imageId;
                if(Boolean.TRUE.equals(deploymentInfo.getIsWindowsPlatform())) {
                    imageId = AwsUtils.getWindowsHvmImageId(region.getUuid());
                } else {
                    imageId = AwsUtils.getUbuntuHvmImageId(region.getUuid(), architecture);
                }
                if(imageId == null) {
                    throw new AwsTransporterDeploymentServiceException(
                        Lang.get("aws.services.transporter.deployment.no.ami", awsAccountInfo.getRegion())
                    );
                }

                //Create product's subnet if needed (auto configure)
                if(deploymentInfo.getAutoConfigureVpc()) {
                    // A stored product subnet is reused only if the cloud still reports it.
                    // Otherwise, or when none is stored, a new one is created. Either way it is
                    // set on the deployment info and saved.
                    Subnet productCreatedSubnet = subnetService.getProductCreatedByRegion(region);
                    if((productCreatedSubnet!=null) && awsEc2Cloud.subnetExists(productCreatedSubnet.getSubnetId())) {
                        //Do nothing
                    } else {
                        //Create one
                        productCreatedSubnet = subnetService.createProductSubnet(di, region, awsEc2Cloud);
                    }
                    deploymentInfo.setSubnet(productCreatedSubnet);
                    // The entity returned by save replaces the local reference, so the subnet read
                    // a few lines below is the stored one.
                    deploymentInfo = gr.save(deploymentInfo);
                }

                AvailabilityZone availabilityZone = deploymentInfo.getAvailabilityZone();
                Subnet subnet = deploymentInfo.getSubnet();
                // Zone, subnet and VPC are all optional. No subnet means no VPC id, and the VPC is
                // reattached because it is reached through the subnet.
                String availabilityZoneId = availabilityZone != null ? availabilityZone.getName() : null;
                String subnetId = subnet != null ? subnet.getSubnetId() : null;
                String vpcId = subnetId != null ? gr.reattach(subnet.getVpc()).getVpcId() : null;
                AwsProvisionRequest provisionRequest = new AwsProvisionRequest()
                    .setImageId(imageId)
                    .setInstanceType(instanceType)
                    .setAwsAccountInfo(awsAccountInfo)
                    .setAvailabilityZoneId(availabilityZoneId)
                    .setSubnetId(subnetId)
                    .setVpcId(vpcId)
                    .setInstanceName(th.getName())
                    .setInboundFilter(deploymentInfo.getInboundFilter())
                    .setPort(th.getPort())
                    .setDataPortRangeStart(th.getDataPortRangeStart())
                    .setDataPortRangeEnd(th.getDataPortRangeEnd());
                // Provisioning reports into the 20–60 slice of the caller's progress listener.
                provisionRequest.setProgressListener(request.getProgressListener().withSpan(20, 60));

                AwsProvisionResponse response = awsEc2Cloud.provision(provisionRequest);

                // Persisted right after launch, before discovery and installation. A later deploy
                // for a host whose instance was recorded but never reached TRANSPORTER_INSTALLED
                // still passes the PROVISIONED check below and repeats only the install.
                th = awsTransporterHostService.setDeploymentState(th, AwsDeploymentInfo.DEPLOYMENT_STATE.PROVISIONED);
                deploymentInfo = th.getAwsDeploymentInfo();

                // A discovery failure here is logged and rethrown, so deployment stops instead of
                // continuing without a host or stored key material and instance data.
                try {
                    // The new instance is looked up by id to get its host name or IP, which the
                    // SSH install then targets.
                    AccountInstanceRequest accountRequest = new AccountInstanceRequest()
                        .setDi(di)
                        .setRegionUuid(region.getUuid())
                        .setInstanceId(response.getInstanceId());
                    AccountInstanceResponse accountResponse = awsDiscoveryService.accountInstance(accountRequest);
                    Ec2Instance updatedInstance = accountResponse.getEc2Instance();
                    host = updatedInstance.getHostNameOrIp();
                    // Key pair name, private key material, instance and security group name and id
                    // are stored together; the key material is what later SSH connections
                    // authenticate with.
                    th = awsTransporterHostService.updateDeploymentInfo(
                        th,
                        response.getKeypairName(),
                        response.getKeyMaterial(),
                        updatedInstance,
                        response.getSecurityGroupName(),
                        response.getSecurityGroupId()
                    );
                    deploymentInfo = th.getAwsDeploymentInfo();
                } catch(AwsDiscoveryServiceException ex) {
                    alerter.error(ex);
                    throw ex;
                }
            }

            // True both for a fresh launch and for an existing instance left in PROVISIONED. Any
            // other state leaves the instance untouched and yields ALREADY_EXIST.
            boolean provisionedInitially = AwsDeploymentInfo.DEPLOYMENT_STATE.PROVISIONED.equals(deploymentInfo.getDeploymentState());

            DeployTransporterResponse deployTransporterSshResponse = null;
            if(provisionedInitially) {
                if (!DO_NOT_DEPLOY_TRANSPORTER) {
                    // Best-effort OS preparation whose failures are only logged, so installation
                    // proceeds either way.
                    trySetupTransporter(th);

                    // Installs over SSH with the stored key in the 60–95 progress slice; the key
                    // and fingerprint it returns are passed back to the caller.
                    deployTransporterSshResponse = deployTransporterSsh(
                        request.getProgressListener().withSpan(60, 95),
                        host,
                        th,
                        deploymentInfo.getKeyMaterial(),
                        architecture
                    );
                }
                th = awsTransporterHostService.setDeploymentState(th, AwsDeploymentInfo.DEPLOYMENT_STATE.TRANSPORTER_INSTALLED);
            }
            transporterHostService.setProgress(th, 100);

            // Key and fingerprint are null whenever no installation ran in this call.
            DeployTransporterResponse response = new DeployTransporterResponse(
                provisionedInitially ? DeployTransporterResponse.RESULT.DEPLOYED : DeployTransporterResponse.RESULT.ALREADY_EXIST,
                deployTransporterSshResponse == null ? null : deployTransporterSshResponse.getKey(),
                deployTransporterSshResponse == null ? null : deployTransporterSshResponse.getFingerprint()
            );

            alerter.l7info(Options.prefixedBy(th), "services.transporter.deployment.finish", response.toString());

            return response;
        } catch(Throwable t) {
            // Permission problems are recognised on the innermost cause and rethrown without the
            // wrapped detail. Every other failure is logged against the host and wrapped.
            final Throwable rootCause = Utils.getRootCause(t);
            if(AwsUtils.isInsufficientPermissionsException(rootCause)) {
                throw new InsufficientPermissionsException();
            }
            alerter.l7error(Options.prefixedBy(th), "services.transporter.deployment.failed", Utils.getDescription(t));
            throw new AwsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Refreshes the package index, and for instance types that use NVMe drive names installs
     * nvme-cli. Any failure is logged and swallowed, and an opened SSH connection is closed in
     * every case.
     */
    private void trySetupTransporter(TransporterHost th) {
        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh = getSshCommunicationService();
            CommandExecutor commandExecutor = new SshCommandExecutor(ssh);

            connection = ssh.connectToSsh(new ConnectRequest(getSshConnectionInfo(th)));

            final ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            commandExecutor.execCmd(builder.reset().build("apt-get update"));

            // Only instance types whose drives appear under NVMe names need nvme-cli.
            if (AwsUtils.shouldUseNvmeDriveNames(th.getAwsDeploymentInfo().getInstanceType())) {
                commandExecutor.execCmd(builder.reset().build("apt-get -q -y install nvme-cli"));
            }
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch(Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    public UpgradeTransporterResponse upgrade(
        UpgradeAwsTransporterRequest request
    ) throws AwsTransporterDeploymentServiceException {
        // The host is read before the try so the failure log can be prefixed with it.
        TransporterHost th = request.getTransporterHost();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.upgrade.start", th.getName());
            transporterHostService.setProgress(th, 10);
            AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

            // Missing instance or missing private key makes the upgrade SKIPPED rather than
            // failed, since the install path needs both a host and an SSH key.
            if(deploymentInfo.getEc2Instance() == null) {
                alerter.l7error(Options.prefixedBy(th), "aws.services.transporter.upgrade.invalid");
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            if(deploymentInfo.getKeyMaterial() == null) {
                alerter.l7error(Options.prefixedBy(th), "aws.services.transporter.upgrade.no.private.key");
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            String host = deploymentInfo.getEc2Instance().getHostNameOrIp();
            String instanceType = deploymentInfo.getInstanceType();
            AwsConstants.ARCHITECTURE architecture = instanceType.matches(GRAVITON2_INSTANCE_REGEXP) ?
                AwsConstants.ARCHITECTURE.arm64 : AwsConstants.ARCHITECTURE.x86_64;
            // Same install path as deploy; detection and installation spread over the 15–95
            // progress slice.
            DeployTransporterResponse response = deployTransporterSsh(
                request.getProgressListener().withSpan(15, 95),
                host,
                th,
                deploymentInfo.getKeyMaterial(),
                architecture
            );

            transporterHostService.setProgress(th, 100);

            // Reports SUCCEEDED with the key from the install result.
            return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SUCCEEDED, response.getKey());
        } catch(Throwable t) {
            // Unlike deploy, every failure, permission failures included, is logged and wrapped
            // here.
            alerter.l7error(Options.prefixedBy(th), "services.transporter.upgrade.failed", Utils.getDescription(t));
            alerter.error(t);
            throw new AwsTransporterDeploymentServiceException(t);
        }
    }

    /**
     * Hands the instance id, key pair name and security group name and id from the request to the
     * cloud client for termination and cleanup, then refreshes discovery. A request with none of
     * instance id, key pair name and group name does nothing.
     */
    public void remove(
        RemoveAwsDeploymentInfoRequest request
    ) throws AwsTransporterDeploymentServiceException {
        try {
            if(request.getInstanceId() == null && request.getKeyPairName() == null && request.getSecurityGroupName() == null) {
                //nothing to do
                return;
            }

            // Account and region come from the request rather than from any stored instance, so
            // removal depends only on the request.
            AwsEc2Cloud awsEc2Cloud = new AwsEc2Cloud(
                request.getDi(),
                request.getRegionId(),
                alerter,
                brandingResolver,
                volatileObjectService
            );

            boolean terminated = awsEc2Cloud.terminateAndCreateVolatileObjectOnFailure(
                request.getInstanceId(),
                request.getKeyPairName(),
                request.getSecurityGroupName(),
                request.getSecurityGroupId()
            );

            // Discovery is refreshed only after a confirmed termination. It runs asynchronously
            // and is skipped if its lock cannot be taken, so removal does not wait on it.
            if(terminated) {
                RefreshDiscoveryItemRequest refreshRequest = (RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(request.getDi())
                    .setAsync(true)
                    .setSkipOnLockFail(true);

                awsDiscoveryService.refresh(refreshRequest);
            }
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Builds a temporary zip for download holding the private key, a readme and a JSON metadata
     * file, and records on the first call that the info was downloaded.
     */
    public File createMetadata(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            // The host name is cut to its first 25 characters before it enters the localized
            // prefix, which is then made filename-safe with underscores.
            String prefix = Lang.get(
                "aws.services.transporter.package.prefix",
                brandingResolver.getProductName(),
                StringUtils.left(th.getName(), 25)
            );
            prefix = RenderingUtils.renderFilename(prefix, "_");
            File result = File.createTempFile(prefix, ").zip");
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(result)));

            // The key entry is always written, and is left empty when no key material is stored.
            zos.putNextEntry(new ZipEntry("SSH_key.pem"));
            if(th.getAwsDeploymentInfo().getKeyMaterial() != null) {
                zos.write(th.getAwsDeploymentInfo().getKeyMaterial().getBytes(StandardCharsets.UTF_8));
            }
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("readme.txt"));
            // The user name falls back to "productuser" when none is stored.
            String readmeText = Lang.get(
                "aws.services.transporter.package.file.readme.text",
                th.getName(),
                brandingResolver.getProductName(),
                th.getAwsDeploymentInfo().getUserName() != null ? th.getAwsDeploymentInfo().getUserName() : "productuser",
                ""
            );
            zos.write(readmeText.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();


            zos.putNextEntry(new ZipEntry("metadata.txt"));
            // Metadata fields come from the host's name and description, the current time and
            // METADATA_VERSION.
            AmazonImportMetadata im = new AmazonImportMetadata()
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setVersion(METADATA_VERSION)
                .setDescription(th.getDescription())
                .setName(th.getName())
                .setUuid(""); //TODO: check how to make uuid

            // The writer wraps the zip stream itself, so it is flushed rather than closed; closing
            // it would close the zip before the entry is ended and the archive finished.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(zos, StandardCharsets.UTF_8));
            writer.setIndent("  ");
            // HTML escaping is off, so characters such as < and & in the host name or description
            // appear literally in the JSON.
            writer.setHtmlSafe(false);
            writer.setLenient(true);
            gson.toJson(im, AmazonImportMetadata.class, writer);
            writer.flush();

            zos.closeEntry();

            // finish writes the zip's central directory, and close then releases the file.
            zos.finish();
            zos.close();

            // Only the first download sets the flag and saves; later calls leave the stored info
            // untouched.
            if(!th.getAwsDeploymentInfo().getWasInfoDownloaded()) {
                th.getAwsDeploymentInfo().setWasInfoDownloaded(true);
                gr.save(th.getAwsDeploymentInfo());
            }
            return result;
        } catch(Throwable t) {
            throw new AwsTransporterDeploymentServiceException(t);
        }
    }

    //</editor-fold>

    //<editor-fold desc="------------------PRIVATE METHODS------------------">
    private DeployTransporterResponse deployTransporterSsh(
        ProgressListener pl,
        String targetHost,
        TransporterHost th,
        String sshKey,
        AwsConstants.ARCHITECTURE architecture
    ) throws PackageDeploymentServiceException, ExecutionStoppedException, PackageStorageException {
        // Requests the installer build of the Linux transporter package; x86_64 maps to the x86_64
        // build and every other architecture to arm64.
        GetPackageRequest packageRequest = new GetPackageRequest()
            .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
            .setPackageOs(PackageStorageConstants.PACKAGE_OS.AWS_LINUX)
            .setPackageArchitecture(architecture == AwsConstants.ARCHITECTURE.x86_64 ? PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64 : PackageStorageConstants.PACKAGE_ARCHITECTURE.arm64)
            .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER);
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        // Dependency files and their success conditions from package storage are converted into
        // the deployer's dependency model.
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
            .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), true))
            .collect(Collectors.toList());

        // The key is injected only when the host's runtime info has no key yet.
        TransporterPackageOptions options = new TransporterPackageOptions()
            .setPort(th.getPort())
            .setPackageFile(packageResponse.getPackageFile())
            .setDependencies(dependencies)
            .setInjectKey(th.getRuntimeInfo().getKey() == null);

        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();

        // The endpoint authenticates with the given private key and the stored user name on the
        // stored SSH port.
        final EndpointInfo endpoint = new EndpointInfo()
            .setHostname(targetHost)
            .setPort(deploymentInfo.getSshPort())
            .setCredentials(new LinuxPkiCredentials(sshKey, deploymentInfo.getUserName()))
            .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
            .setOs(PackageDeploymentService.OS.LINUX);

        // A new deployer is created for each call and logs to both alerters.
        PackageDeploymentService packageDeploymentService = new PackageDeploymentServiceImpl(
            alerter.getLogger(),
            alerterDump.getLogger()
        );
        // Detection uses the first 10% of this method's progress slice, and its result decides
        // whether the deploy runs as an update.
        SimpleDetectProductRequest detectRequest = new SimpleDetectProductRequest()
            .setEndpoint(endpoint)
            .setProgressListener(pl.withSpan(0, 10));

        SimpleDetectProductResponse detectResponse = packageDeploymentService.detect(detectRequest);

        // Throws ExecutionStoppedException here if the operation was stopped during detection,
        // before anything is installed.
        pl.assertNotStopped();

        // force is always on and update follows detection; installation takes the 10–90 part of
        // the slice.
        DeployPackageRequest deployRequest = new DeployPackageRequest()
            .setEndpointInfo(endpoint)
            .setTarget(PackageDeploymentService.TARGET.AWS_TRANSPORTER)
            .setProgressListener(pl.withSpan(10, 90))
            .setForce(true)
            .setUpdate(detectResponse.isInstalled())
            .setOptions(options);

        DeployPackageResponse deployResponse = packageDeploymentService.deploy(deployRequest);
        // A FAILURE result becomes an exception carrying the remote exit code in both its message
        // and its code.
        if(deployResponse.getResult() == DeployPackageResponse.RESULT.FAILURE) {
            final int exitCode = deployResponse.getExitCode();
            throw new PackageDeploymentServiceException(
                Lang.get("services.transporter.deployment.remote.failed", exitCode),
                exitCode
            );
        }

        // After a successful install, waits TRANSPORTER_START_WAIT_TIME before returning.
        Utils.sleepPeacefully(CommonConstants.TRANSPORTER_START_WAIT_TIME);

        DeployTransporterResponse.RESULT result;
        // Only DEPLOYED and ALREADY_EXIST are mapped; any other result is rejected with
        // FeatureNotSupportedException.
        switch(deployResponse.getResult()) {
            case DEPLOYED:
                result = DeployTransporterResponse.RESULT.DEPLOYED; break;
            case ALREADY_EXIST:
                result = DeployTransporterResponse.RESULT.ALREADY_EXIST; break;
            default:
                throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
        }
        return new DeployTransporterResponse(result, deployResponse.getKey(), deployResponse.getFingerprint());
    }

    public List<String> getInboundFilter(Ec2Instance ec2Instance) throws AwsTransporterDeploymentServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(ec2Instance);

            // Name and id of the first group; the id is null when that group has no VPC.
            Pair<String, String> securityGroupNameAndId = getSecurityGroupNameAndId(ec2Instance);
            String securityGroupName = securityGroupNameAndId.getOne();
            String securityGroupId = securityGroupNameAndId.getTwo();

            List<IpPermission> ipPermissions = awsEc2Cloud.getIpPermissions(securityGroupName, securityGroupId);
            List<String> ipRangeList = new ArrayList<>();

            for(IpRange ipRange : ipPermissions.get(0).ipRanges()) { //TODO assign ipv6 from ipPermissions.get(0).ipv6Ranges()
                ipRangeList.add(ipRange.cidrIp());
            }

            return ipRangeList;
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    public void updateSecurityGroupRules(
        TransporterHost th,
        List<Integer[]> openPortRanges,
        String[] ipRanges,
        List<Integer[]> removePortRanges
    ) throws AwsTransporterDeploymentServiceException {
        // Works only on the instance's first security group. Removal runs before addition, so a
        // range listed in both removePortRanges and openPortRanges ends up open.
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);

            Pair<String, String> securityGroupNameAndId = getSecurityGroupNameAndId(ec2Instance);
            String securityGroupName = securityGroupNameAndId.getOne();
            String securityGroupId = securityGroupNameAndId.getTwo();

            //Remove first
            awsEc2Cloud.removeSecurityGroupRules(securityGroupName, securityGroupId, removePortRanges, true);

            //Then add
            awsEc2Cloud.setSecurityGroupRules(securityGroupName, securityGroupId, openPortRanges, ipRanges, true);
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    public boolean checkSecurityGroupRules(
        TransporterHost th,
        List<Integer[]> requiredPortRanges
    ) throws AwsTransporterDeploymentServiceException {
        // Returns true when every required [from, to] range is covered by some tcp rule, or when
        // any of the instance's groups has an all-traffic rule. An empty requirement list returns
        // true.
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);

            Subnet subnet = getSubnet(ec2Instance);
            List<SecurityGroup> securityGroups = getSecurityGroups(ec2Instance);

            // A missing subnet is treated as EC2-Classic, and groups are then queried with a null
            // id.
            boolean isEc2Classic = subnet == null;

            // Rules from all the instance's groups are pooled, and a range counts as covered if
            // any single rule covers it.
            List<IpPermission> allIpPermissions = new ArrayList<>(1);
            for(SecurityGroup securityGroup : securityGroups) {
                List<IpPermission> ipPermissions = awsEc2Cloud.getIpPermissions(
                    securityGroup.getName(),
                    isEc2Classic ? null : securityGroup.getGroupId()
                );
                allIpPermissions.addAll(ipPermissions);
            }

            boolean allSatisfied = true;
            boolean allTrafficRuleFound = false;
            for(Integer[] requiredPortRange : requiredPortRanges) {
                boolean satisfied = false;
                // Example: a required range {8080, 8090} is covered by a tcp rule from 8000 to
                // 9000, but not by one from 8085 to 9000, because 8085 > 8080.
                for(IpPermission ipPermission : allIpPermissions) {
                    // In EC2, protocol "-1" means all protocols and ports, so the rule satisfies
                    // every range at once.
                    if("-1".equalsIgnoreCase(ipPermission.ipProtocol())) {
                        //All traffic case
                        allTrafficRuleFound = true;
                        allSatisfied = true;
                        satisfied = true;
                    } else if("tcp".equalsIgnoreCase(ipPermission.ipProtocol()) &&
                        ipPermission.fromPort() <= requiredPortRange[0] &&
                        ipPermission.toPort() >= requiredPortRange[1]
                    ) {
                        //Port rule case
                        satisfied = true;
                    }
                    if(satisfied) {
                        break;
                    }
                }

                if(allTrafficRuleFound) {
                    //Found that allow all traffic rule so no need further checks
                    return allSatisfied;
                }

                // The first range that no rule covers ends the check with false.
                if(!satisfied) {
                    allSatisfied = false;
                    return allSatisfied;
                }
            }
            return allSatisfied;
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    public boolean changeInstanceType(
        TransporterHost th,
        String newInstanceType
    ) throws AwsTransporterDeploymentServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);

            Subnet subnet = getSubnet(ec2Instance);

            //If ec2classic or has internetgateway then we will wait for public ip or dns
            boolean waitForPublicIpOrDns = (subnet == null) || awsEc2Cloud.hasInternetGateway(
                subnet.getSubnetId()
            );

            // A stopped instance is started first, because the boot configuration change below
            // runs over SSH. If it is still not running afterwards, the change is refused.
            if(!isRunning(th)) {
                checkAndStartIfNeeded(th);
                if (!isRunning(th)) {
                    throw new AwsTransporterDeploymentServiceException(
                        Lang.get("aws.services.transporter.cannot.start")
                    );
                }
                // The host is refreshed after the start, so the SSH connection info built next
                // reflects its current state.
                th = refreshTransporterHost(th);
            }
            // Boot configuration is changed over SSH before the instance type changes, while the
            // instance is running.
            linuxTransporterManagementService.changeBootConfigByLabel(getSshConnectionInfo(th));
            return awsEc2Cloud.changeInstanceType(ec2Instance.getInstanceId(), newInstanceType, waitForPublicIpOrDns);
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Reloads the host's runtime info and returns the reattached entity. On failure the error is
     * logged and the original entity is returned.
     */
    private TransporterHost refreshTransporterHost(TransporterHost th) {
        try {
            refreshTransporterInfoOperation.run(th);
            th = gr.reattach(th);
        } catch (TransporterServiceException t) {
            alerter.error(t);
        }

        return th;
    }

    public boolean checkAndStartIfNeeded(
        TransporterHost th
    ) throws AwsTransporterDeploymentServiceException {
        // Starts the instance when needed and returns the cloud client's result, using the same
        // public IP or DNS wait rule as changeInstanceType.
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);
            Subnet subnet = getSubnet(ec2Instance);

            //If ec2classic or has internetgateway then we will wait for public ip or dns
            boolean waitForPublicIpOrDns = (subnet == null) || awsEc2Cloud.hasInternetGateway(
                subnet.getSubnetId()
            );

            return awsEc2Cloud.checkAndStartIfNeeded(ec2Instance.getInstanceId(), waitForPublicIpOrDns);
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Like the state queries below, stop resolves the cloud client and instance from the host's
     * stored EC2 instance on every call.
     */
    public boolean stop(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);
            return awsEc2Cloud.stop(ec2Instance.getInstanceId());
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Used by changeInstanceType before and after its start attempt.
     */
    public boolean isRunning(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);
            return awsEc2Cloud.isRunning(ec2Instance.getInstanceId());
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Queries the cloud for the stored instance's id; no cached state is read.
     */
    public boolean isTerminated(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);
            return awsEc2Cloud.isTerminated(ec2Instance.getInstanceId());
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Queries the cloud for the stored instance's id; no cached state is read.
     */
    public boolean isStopped(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            AwsEc2Cloud awsEc2Cloud = getAwsEc2Cloud(th);
            Ec2Instance ec2Instance = getEc2Instance(th);
            return awsEc2Cloud.isStopped(ec2Instance.getInstanceId());
        } catch(Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Reads the resize2fs version on the host, or on the local machine when no key is stored, and
     * returns true when it is at least MINIMUM_RESIZE2FS_VERSION_SUPPORT_64_BIT.
     */
    public boolean isTransporterSupport64BitAmazonEbsRepository(TransporterHost th) throws AwsTransporterDeploymentServiceException {
        try {
            // Declared before the inner try so the finally block can close its connection; it
            // stays null if connecting fails.
            ExecuteRequest.Builder builder = null;
            try {
                Pair<CommandExecutor, ExecuteRequest.Builder> executorBuilderPair = createCommandExecutorAndBuilder(
                    th.getHost(),
                    th.getAwsDeploymentInfo().getKeyMaterial(),
                    th.getAwsDeploymentInfo().getUserName(),
                    th.getAwsDeploymentInfo().getSshPort()
                );
                CommandExecutor commandExecutor = executorBuilderPair.getOne();
                builder = executorBuilderPair.getTwo();

                // resize2fs runs with no arguments, and exit code 1 is also accepted as success.
                ExecuteResponse out = commandExecutor.execCmd(
                    builder.reset()
                        .setAdditionalSuccessExitCodes(CollectionUtils.set(1))
                        .build("resize2fs")
                );

                assertSuccess(out, "aws.services.transporter.resize2fs.cannot.get");
                // The version is the second space-separated token of the output, so output
                // starting "resize2fs 1.46.5" gives "1.46.5". Output without a space fails here
                // and is wrapped by the outer catch.
                final String resize2fsVersion = out.getResult().split(" ")[1];

                alerter.l7info("aws.services.transporter.resize2fs.version", th.getName(), resize2fsVersion);

                // The result of comparing with "1.43" (argument 2) must be 0 or more; for "1.46.5"
                // that means supported.
                return VersionComparator.compare(
                    resize2fsVersion,
                    MINIMUM_RESIZE2FS_VERSION_SUPPORT_64_BIT,
                    2
                ) >= 0;
            } finally {
                releaseResources(builder);
            }
        } catch (Throwable e) {
            throw new AwsTransporterDeploymentServiceException(e);
        }
    }

    /**
     * Turns a failed command into an exception whose localized message, chosen by key, includes
     * the exit code.
     */
    private void assertSuccess(ExecuteResponse response, String key) throws AwsTransporterDeploymentServiceException {
        if(response.isFailure()) {
            throw new AwsTransporterDeploymentServiceException(Lang.get(key, response.getExitCode()));
        }
    }

    /**
     * Closes the builder's SSH connection if one was opened. A null builder or a local builder has
     * none, and close errors are only logged.
     */
    private void releaseResources(@N ExecuteRequest.Builder builder) {
        if(builder != null && builder.getConnection() != null) {
            try {
                builder.getConnection().close();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private Pair<CommandExecutor, ExecuteRequest.Builder> createCommandExecutorAndBuilder(
        String hostname,
        @N String keyMaterial,
        String userName,
        int sshPort
    ) throws InterruptedException, TimeoutException, InvalidCredentialsException, SshCommunicationServiceException,
             AuthenticationMethodFailed
    {
        // Without key material, commands run on the local machine through LocalCommandExecutor
        // with no connection. With it, an SSH connection is opened and bound to the builder, and
        // the caller must release it.
        CommandExecutor executor;
        ExecuteRequest.Builder builder;
        if(keyMaterial == null) {
            executor = new LocalCommandExecutor(alerter.getLogger(), alerterDump.getLogger());
            builder = new ExecuteRequest.Builder();
        } else {
            RemoteConsoleCommunicationService ssh = getSshCommunicationService();
            executor = new SshCommandExecutor(ssh);
            Connection connection =
                ssh.connectToSsh(new ConnectRequest(getSshConnectionInfo(hostname, keyMaterial, userName, sshPort)));
            builder = new ExecuteRequest.Builder().setConnection(connection);
        }
        return new ImmutablePair<>(executor, builder);
    }

    /**
     * Reports whether an SSH connection opens with the stored credentials. Any failure is logged
     * and yields false, and an opened connection is closed before returning.
     */
    public boolean isOsAccessibleViaSsh(TransporterHost th) {
        Connection connection = null;
        try {
            RemoteConsoleCommunicationService ssh =
                new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());

            SshConnectionInfo sshConnectionInfo = getSshConnectionInfo(th);
            connection = ssh.connectToSsh(new ConnectRequest(sshConnectionInfo));

            // Seems to be OS is accessible
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            // OS is not accessible via ssh
            return false;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    //</editor-fold>

    @Override
    protected VirtualMachine getTransporterVm(TransporterHost th) {
        return null; //TODO: describe how to find out and return cloud transporter vm object
    }

    @Override
    public SshConnectionInfo getSshConnectionInfo(TransporterHost th) {
        // Without stored key material no connection info is built and null is returned.
        if(th.getAwsDeploymentInfo().getKeyMaterial() != null) {
            return getSshConnectionInfo(
                th.getHost(),
                th.getAwsDeploymentInfo().getKeyMaterial(),
                th.getAwsDeploymentInfo().getUserName(),
                th.getAwsDeploymentInfo().getSshPort()
            );
        } else {
            return null;
        }
    }

    private SshConnectionInfo getSshConnectionInfo(
        String host,
        String keyMaterial,
        String userName,
        int sshPort
    ) {
        // The target OS is always UBUNTU, and the credentials are key-based.
        return new SshConnectionInfo(
            host,
            sshPort,
            SshConnectionInfo.TARGET_OS.UBUNTU,
            new LinuxPkiCredentials(keyMaterial, userName)
        );
    }

    /**
     * Builds a cloud client for the region of the host's stored EC2 instance, following host,
     * instance, region and discovery item inside one read closure.
     */
    private AwsEc2Cloud getAwsEc2Cloud(final TransporterHost th) throws Exception {
        return (AwsEc2Cloud) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    final TransporterHost innerTh = gr.reattach(th);
                    Region region = innerTh.getAwsDeploymentInfo().getEc2Instance().getRegion();
                    AwsDiscoveryItem di = region.getDiscoveryItem();
                    return (T) new AwsEc2Cloud(
                        di,
                        region.getUuid(),
                        alerter,
                        brandingResolver,
                        volatileObjectService
                    );
                }
            }
        );
    }

    /**
     * Same as the host variant, but it starts from an instance.
     */
    private AwsEc2Cloud getAwsEc2Cloud(Ec2Instance ec2Instance) throws Exception {
        return (AwsEc2Cloud) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    final Ec2Instance innerEc2instance = gr.reattach(ec2Instance);
                    Region region = innerEc2instance.getRegion();
                    AwsDiscoveryItem di = region.getDiscoveryItem();
                    return (T) new AwsEc2Cloud(
                        di,
                        region.getUuid(),
                        alerter,
                        brandingResolver,
                        volatileObjectService
                    );
                }
            }
        );
    }

    /**
     * Returns the host's stored EC2 instance, reattached within the read closure.
     */
    private Ec2Instance getEc2Instance(final TransporterHost th) throws Exception {
        return (Ec2Instance) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    final TransporterHost innerTh = gr.reattach(th);
                    return (T) gr.reattach(innerTh.getAwsDeploymentInfo().getEc2Instance());
                }
            }
        );
    }

    /**
     * Picks the first of the instance's security groups. Its id is returned only when the group
     * belongs to a VPC, otherwise null.
     */
    private Pair<String, String> getSecurityGroupNameAndId(final Ec2Instance ec2Instance) throws Exception {
        return (Pair<String, String>) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    final Ec2Instance innerEc2Instance = gr.reattach(ec2Instance);
                    SecurityGroup firstSecurityGroup = innerEc2Instance.getSecurityGroups().get(0);
                    String securityGroupName = firstSecurityGroup.getName();
                    String securityGroupId = firstSecurityGroup.getVpc() != null ? firstSecurityGroup.getGroupId() : null;
                    return (T) new ImmutablePair<>(securityGroupName, securityGroupId);
                }
            }
        );
    }

    /**
     * Returns the instance's security group list, loaded inside the read closure so callers can
     * iterate it afterwards.
     */
    private List<SecurityGroup> getSecurityGroups(final Ec2Instance ec2Instance) throws Exception {
        return (List<SecurityGroup>) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    final Ec2Instance innerEc2Instance = gr.reattach(ec2Instance);
                    List<SecurityGroup> securityGroups = innerEc2Instance.getSecurityGroups();
                    securityGroups.size(); //to initialize
                    return (T) securityGroups;
                }
            }
        );
    }

    /**
     * Returns the reattached subnet, or null when the instance has none; callers treat null as
     * EC2-Classic.
     */
    private Subnet getSubnet(final Ec2Instance ec2Instance) throws Exception {
        return (Subnet) gr.readAndReturn(
            new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws Exception {
                    final Ec2Instance innerEc2Instance = gr.reattach(ec2Instance);
                    if(innerEc2Instance.getSubnet() != null) {
                        return (T) gr.reattach(innerEc2Instance.getSubnet());
                    } else {
                        return null;
                    }
                }
            }
        );
    }

    /**
     * A new SSH service is created for each call, so no SSH service is shared between operations.
     */
    private SshCommunicationServiceImpl getSshCommunicationService() {
        return new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
    }

}
