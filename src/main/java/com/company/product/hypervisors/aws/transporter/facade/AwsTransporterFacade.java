/*
 * Exposes permission-checked remote operations for AWS transporter hosts: deploying a new
 * instance, registering an existing EC2 instance, updating a host, auto-deploying per-region
 * defaults, and fetching a host's info package. Each write method copies DTO fields into a core
 * request, hands it to AwsTransporterService to persist, then queues an asynchronous discovery
 * through TransporterService whose errors are reported as alerts. deployDefaultTransporters
 * decides which platforms a region still lacks and calls deploy once per missing platform.
 * Failures raised inside the try blocks surface as AwsTransporterManagementException; the class
 * keeps no state beyond its injected services.
 */
package com.company.product.hypervisors.aws.transporter.facade;

import com.company.product.api.hypervisors.aws.transporter.AwsTransporterManagement;
import com.company.product.api.hypervisors.aws.transporter.AwsTransporterManagementException;
import com.company.product.api.hypervisors.aws.transporter.dto.AwsDefaultTransporterDeploymentInfoDto;
import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.services.Ec2InstanceService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterService;
import com.company.product.hypervisors.aws.transporter.core.call.AddAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.call.UpdateAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentConstants;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Registered as the remoting implementation of AwsTransporterManagement, so each public method is
 * callable remotely and carries its own permission check.
 */
@Service
@RemotingApiAction(AwsTransporterManagement.class)
public class AwsTransporterFacade implements AwsTransporterManagement {

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private AwsTransporterService awsTransporterService;

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    /**
     * Used for entity lookups by id, and in deployDefaultTransporters to reattach a region inside
     * a read block before reading its display name.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the EC2 instance id of the machine this server runs on; add compares the selected
     * instance against it to decide whether a private key is needed and whether the host counts as
     * local.
     */
    @Autowired
    private Ec2InstanceService ec2InstanceService;

    /**
     * Builds a DeployAwsTransporterRequest from the AWS placement settings and the common host
     * settings, has the core service create the host, then queues deploy-and-discover. The
     * returned id is the persisted host's id, available before discovery finishes. A DTO without
     * AWS deployment info fails on the first getter, and the catch turns that into
     * AwsTransporterManagementException.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_TRANSPORTER")
    public Long deploy(TransporterHostDto dto) throws AwsTransporterManagementException {
        try {
            AwsDeploymentInfoDto deploymentInfoDto = dto.getAwsDeploymentInfo();
            DeployAwsTransporterRequest request = new DeployAwsTransporterRequest()
                    .setRegionId(deploymentInfoDto.getRegionId())
                    .setSubnetId(deploymentInfoDto.getSubnetId())
                    .setAvailabilityZoneId(deploymentInfoDto.getAvailabilityZoneId())
                    .setAutoConfigureVpc(deploymentInfoDto.getAutoConfigureVpc())
                    .setIsWindowsPlatform(deploymentInfoDto.getIsWindowsPlatform())
                    .setOperationMode(DtoHelperService.convertTo(AwsDeploymentInfo.OPERATION_MODE.class, deploymentInfoDto.getOperationMode()))
                    .setInboundFilter(deploymentInfoDto.getInboundFilter())
                    .setInstanceType(deploymentInfoDto.getInstanceType());

            // The four flags are fixed to false whatever the DTO holds, so a deployed instance is
            // never marked local, firewalled or protected from modification.
            request
                    .setId(dto.getId())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setPreventModification(false)
                    .setMonitorAddressChanges(false)
                    .setFirewalled(false)
                    .setLocal(false);

            EditTransporterResponse response = awsTransporterService.deploy(request);
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(response.getTransporterHost());
            // Async means the call returns once discovery is queued; discovery errors go to alerts
            // rather than back to this caller.
            discoverRequest
                    .setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT);
            transporterService.deployAndDiscover(discoverRequest);
            return response.getTransporterHost().getId();
        }
        catch (Throwable t) {
            throw new AwsTransporterManagementException(t);
        }
    }


    /**
     * Registers an already running EC2 instance as a transporter, or updates one when the DTO
     * carries a valid id. The private key comes from the uploaded file when one is given; a remote
     * instance must end up with a key, while the server's own instance needs none.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_TRANSPORTER")
    public Long add(TransporterHostDto dto, File privateKeyFile) throws AwsTransporterManagementException {
        try {
            AwsDeploymentInfoDto deploymentInfoDto = dto.getAwsDeploymentInfo();
            // An invalid or missing id means the host is being created rather than edited.
            boolean isNew = !ValidationUtils.isValidId(dto.getId());
            // The client-side file name is taken from the call metadata, because its extension
            // decides how readKeyMaterial parses the upload.
            String originalName = CallContext.getCallMetadata().getFileOriginalName(privateKeyFile);
            String keyMaterial = null;
            // A null instance id fails here with a NullPointerException, which is wrapped like any
            // other failure.
            boolean isLocalEc2InstanceSelected = deploymentInfoDto.getEc2InstanceId().equals(ec2InstanceService.getLocalEc2InstanceId());
            if (!isLocalEc2InstanceSelected) {
                // For a new remote host the file, its name and the key read from it must all be
                // present; each missing value fails validation with the named field.
                if (isNew) {
                    ValidationUtils.assertNotNull(privateKeyFile, "common.error.empty.value", "privateKeyFile");
                    ValidationUtils.assertNotNull(originalName, "common.error.empty.value", "privateKeyFileName");
                    keyMaterial = readKeyMaterial(privateKeyFile, originalName);
                    ValidationUtils.assertNotNull(keyMaterial, "common.error.empty.value", "keyMaterial");
                } else {
                    keyMaterial = readKeyMaterial(privateKeyFile, originalName);
                    if (keyMaterial == null) {
                        TransporterHost th = getTransporter(dto.getId());
                        keyMaterial = th.getAwsDeploymentInfo().getKeyMaterial();
                    }
                }
            }
            // The length check runs only when a key exists, so the local instance, which leaves
            // keyMaterial null, skips it.
            if (keyMaterial != null) {
                ValidationUtils.assertInRange(keyMaterial, CommonConstants.MIN_PRIVATE_KEY_LENGTH, CommonConstants.MAX_PRIVATE_KEY_LENGTH, "common.error.not.in.valid.range", "private key");
            }
            AddAwsTransporterRequest request = new AddAwsTransporterRequest()
                    .setEc2InstanceId(deploymentInfoDto.getEc2InstanceId())
                    .setOperationMode(DtoHelperService.convertTo(AwsDeploymentInfo.OPERATION_MODE.class, deploymentInfoDto.getOperationMode()))
                    .setKeyMaterial(keyMaterial)
                    .setInboundFilter(deploymentInfoDto.getInboundFilter())
                    .setInstanceType(deploymentInfoDto.getInstanceType())
                    .setSshPort(deploymentInfoDto.getSshPort())
                    .setUserName(deploymentInfoDto.getUserName());

            // Unlike deploy, the local flag is computed: true exactly when the chosen instance is
            // the server's own.
            request
                    .setId(dto.getId())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setPreventModification(false)
                    .setMonitorAddressChanges(false)
                    .setFirewalled(false)
                    .setLocal(deploymentInfoDto.getEc2InstanceId() != null && deploymentInfoDto.getEc2InstanceId().equals(ec2InstanceService.getLocalEc2InstanceId()));

            EditTransporterResponse response = awsTransporterService.add(request);
            // MUST_UPGRADE_OUTDATED makes discovery upgrade an outdated transporter; USER marks
            // the request as user-initiated.
            DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                    .setTransporterHost(response.getTransporterHost())
                    .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
            discoverRequest
                    .setAsync(true)
                    .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                    .setInitiator(AbstractRequest.INITIATOR.USER);
            // The key is injected onto the instance before discovery, so the host must already be
            // persisted by the add call above.
            transporterService.injectKeyAndDiscover(discoverRequest);
            return response.getTransporterHost().getId();
        }
        catch (Throwable t) {
            throw new AwsTransporterManagementException(t);
        }
    }

    /**
     * Applies edited settings to an existing AWS host and, when the certificate is being changed,
     * first pings the transporter to capture its current fingerprint. Discovery runs only if the
     * update reports changes.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_TRANSPORTER")
    public Long update(TransporterHostDto dto) throws AwsTransporterManagementException {
        try {
            AwsDeploymentInfoDto deploymentInfoDto = dto.getAwsDeploymentInfo();
            UpdateAwsTransporterRequest request = new UpdateAwsTransporterRequest();

            // The ping uses a transient host assembled from the DTO rather than the stored entity,
            // carrying the master password in its runtime info.
            if (dto.isChangeCertificate()) {
                PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
                RuntimeInfo ri = new RuntimeInfo().setPassword(dto.getMasterPassword());
                TransporterHost th = new TransporterHost().setId(dto.getId()).setName(dto.getName())
                        .setHost(dto.getHost()).setPort(dto.getPort()).setDataPortRangeStart(dto.getDataPortRangeStart())
                        .setDataPortRangeEnd(dto.getDataPortRangeEnd()).setLoadFactor(dto.getLoadFactor())
                        .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                        .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                        .setRuntimeInfo(ri);
                pingTransporterRequest.setTransporterHost(th);
                PingTransporterResponse pingTransporterResponse = transporterService.ping(pingTransporterRequest);
                // The fingerprint is copied only from a ping with no error and a non-null
                // fingerprint; otherwise the update proceeds without one.
                if (pingTransporterResponse.getError() == null && pingTransporterResponse.getFingerprint() != null) {
                    request.setFingerprint(pingTransporterResponse.getFingerprint());
                }
            }

            request.setOperationMode(DtoHelperService.convertTo(AwsDeploymentInfo.OPERATION_MODE.class, deploymentInfoDto.getOperationMode()))
                    .setInboundFilter(deploymentInfoDto.getInboundFilter())
                    .setInstanceType(deploymentInfoDto.getInstanceType());

            request
                    .setId(dto.getId())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setDisableDebugLoggingDate(dto.getDisableDebugLoggingDate())
                    .setDisableDebugLoggingDateTimezone(dto.getDisableDebugLoggingDateTimezone())
                    .setName(dto.getName())
                    .setDescription(dto.getDescription())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setAdditionalLoadFactor(dto.getAdditionalLoadFactor())
                    .setChangeCertificate(dto.isChangeCertificate())
                    .setPreSharedKey(dto.getPreSharedKey())
                    .setMasterPassword(dto.getMasterPassword());

            // Unlike the generic setters above, these come from the AWS deployment info.
            request
                    .setUsername(deploymentInfoDto.getUserName())
                    .setSshPort(deploymentInfoDto.getSshPort());

            EditTransporterResponse response = awsTransporterService.update(request);
            StateInfo stateInfo = response.getTransporterHost().getStateInfo();
            // No discovery is queued when the update changed nothing.
            if (stateInfo.getChangeStatus().hasChanges()) {
                DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
                        .setTransporterHost(response.getTransporterHost())
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                discoverRequest
                        .setAsync(true)
                        .setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT)
                        .setInitiator(AbstractRequest.INITIATOR.USER);

                // A pending creation needs the key injected before discovery; an existing host is
                // simply rediscovered.
                if (stateInfo.getChangeStatus().createIsPending()) {
                    transporterService.injectKeyAndDiscover(discoverRequest);
                } else {
                    transporterService.discover(discoverRequest);
                }
            }
            return response.getTransporterHost().getId();
        }
        catch (Throwable t) {
            throw new AwsTransporterManagementException(t);
        }
    }

    /**
     * For each requested region, deploys a default Windows and/or Linux transporter unless the
     * region already has a host of that platform. A region that cannot be loaded, or any failed
     * deploy, aborts the whole call, since the try encloses the loop; earlier regions stay
     * deployed.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_DEPLOY_AWS_DEFAULT_TRANSPORTER")
    public void deployDefaultTransporters(AwsDefaultTransporterDeploymentInfoDto... transporterDeploymentInfoDtos) throws AwsTransporterManagementException {
        // A null or empty varargs array is a no-op.
        if (transporterDeploymentInfoDtos == null || transporterDeploymentInfoDtos.length == 0) {
            return;
        }

        try {
            for (AwsDefaultTransporterDeploymentInfoDto dto : transporterDeploymentInfoDtos) {
                Long regionId = dto.getRegionId();
                // Null flags count as false, so only an explicit TRUE requests a platform.
                boolean deployWindowsTransporter = Boolean.TRUE.equals(dto.getDeployWindowsTransporter());
                boolean deployLinuxTransporter = Boolean.TRUE.equals(dto.getDeployLinuxTransporter());
                Region region = gr.get(Region.class, regionId);
                // An unknown region id fails validation and stops the remaining regions.
                ValidationUtils.assertNotNull(region, "common.no.item");

                // check if transporters were already deployed for these regions
                List<TransporterHost> transporters = awsTransporterHostService.getTransportersByRegion(region);
                // Each existing host clears the flag for its platform; a null isWindowsPlatform
                // counts as Linux. The loop stops early once both flags are cleared. Example: a
                // region with one Linux host and both flags set ends with only the Windows deploy.
                for (TransporterHost th : transporters) {
                    AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
                    if (Boolean.TRUE.equals(deployWindowsTransporter) && Boolean.TRUE.equals(deploymentInfo.getIsWindowsPlatform())) {
                        deployWindowsTransporter = false;
                    }
                    if (Boolean.TRUE.equals(deployLinuxTransporter) && !Boolean.TRUE.equals(deploymentInfo.getIsWindowsPlatform())) {
                        deployLinuxTransporter = false;
                    }
                    if (!deployWindowsTransporter && !deployLinuxTransporter) {
                        break;
                    }
                }

                if (deployWindowsTransporter || deployLinuxTransporter) {
                    // Both deploys share these two DTOs; the platform and name are overwritten
                    // before each deploy call, so the second call never carries the first one's
                    // values.
                    AwsDeploymentInfoDto deploymentInfoDto = new AwsDeploymentInfoDto()
                            .setRegionId(regionId)
                            .setAutoConfigureVpc(true)
                            .setOperationMode(AwsDeploymentInfoDto.OPERATION_MODE.RUNNING_WHILE_REQUIRED)
                            .setInboundFilter(AwsTransporterDeploymentConstants.DEFAULT_INBOUND_FILTER)
                            .setInstanceType(AwsTransporterDeploymentConstants.DEFAULT_INSTANCE_TYPE);
                    TransporterHostDto transporterHostDto = new TransporterHostDto()
                            .setType(TransporterHostDto.TYPE.AWS)
                            .setAwsDeploymentInfo(deploymentInfoDto)
                            .setLoggingLevel(TransporterHostDto.LOGGING_LEVEL.AUTO)
                            .setDisableDebugLoggingDate(null)
                            .setPort(CommonConstants.DEFAULT_TRANSPORTER_PORT)
                            .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                            .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                            .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                            .setAdditionalLoadFactor(0)
                            .setDescription("");
                    if (deployWindowsTransporter) {
                        // The region was loaded outside this block, so it is reattached inside a
                        // read scope before its display name is read into the localized default
                        // name.
                        gr.read(() -> {
                            String transporterName = Lang.get("aws.services.transporter.auto.deployment.default.name.windows", gr.reattach(region).getDisplayName());
                            deploymentInfoDto.setIsWindowsPlatform(true);
                            transporterHostDto.setName(transporterName);
                        });
                        // deploy wraps its own failures, and this method's catch wraps them again.
                        deploy(transporterHostDto);
                    }
                    if (deployLinuxTransporter) {
                        gr.read(() -> {
                            String transporterName = Lang.get("aws.services.transporter.auto.deployment.default.name.linux", gr.reattach(region).getDisplayName());
                            deploymentInfoDto.setIsWindowsPlatform(false);
                            transporterHostDto.setName(transporterName);
                        });
                        deploy(transporterHostDto);
                    }
                }
            }
        }
        catch (Throwable t) {
            throw new AwsTransporterManagementException(t);
        }
    }

    /**
     * Returns the file built by the core service for an existing host. Id validation and the
     * lookup run outside the try, so an invalid id surfaces as a validation failure, while a
     * missing host is already wrapped by getTransporter.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_AWS_TRANSPORTER")
    public File downloadInfoPackage(Long id) throws AwsTransporterManagementException {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        TransporterHost th = getTransporter(id);
        try {
            return awsTransporterService.getInfoPackage(th);

        }
        catch (Exception e) {
            throw new AwsTransporterManagementException(e);
        }
    }

    /**
     * Loads a host by id; a missing entity fails the not-null assertion, and that failure is
     * wrapped in AwsTransporterManagementException.
     */
    private TransporterHost getTransporter(Long id) throws AwsTransporterManagementException {
        try {
            TransporterHost transporterHost = gr.get(TransporterHost.class, id);
            ValidationUtils.assertNotNull(transporterHost, "common.no.item");
            return transporterHost;
        }
        catch (Exception e) {
            throw new AwsTransporterManagementException(e);
        }
    }

    /**
     * Returns null when there is no file or no name, which lets add fall back to a stored key. The
     * extension is lowercased, so "KEY.PEM" is read as "pem". A zip is searched for the entry
     * names listed below. Any other extension, including a name without one, throws
     * FeatureNotSupportedException.
     */
    private static String readKeyMaterial(File file, String originalName) throws IOException {
        if (file == null || StringUtils.isEmpty(originalName)) {
            return null;
        }
        String fileExtension = FilenameUtils.getExtension(originalName).toLowerCase();
        switch (fileExtension) {
        case "pem":
            // The file is decoded with the platform default charset.
            return FileUtils.readFileToString(file, Charset.defaultCharset());
        case "zip":
            return ZipUtils.extractZipEntryContentAsString(file, new String[] { "SSH_key.pem", "SSH_key.bin" });
        default:
            throw new FeatureNotSupportedException(fileExtension + " file extension is not supported");
        }
    }
}
