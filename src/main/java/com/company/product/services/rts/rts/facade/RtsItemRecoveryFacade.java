/*
 * Exposes permission-checked remote endpoints for item-level recovery. These cover agent sessions
 * on a target machine, virtual mounts of a backup or VM, listing, search, file recovery and state
 * polling. Most endpoints validate their arguments, convert API enums and client paths into the
 * service's forms, delegate to RtsItemRecoveryService, and wrap any Throwable in
 * RtsItemRecoveryException. Paths cross the boundary through the per-session
 * FilesystemObjectNameResolver: incoming paths are converted before the call, and OLR paths are
 * converted back on the way out. The synchronous list calls start a service operation, fetch its
 * result and then always remove the operation. recover additionally needs the agent session's
 * stored context to reference a virtual mount session.
 */
package com.company.product.services.rts.rts.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.RtsItemRecoveryManagement;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.AgentSessionStateDto;
import com.company.product.api.services.recovery.dto.CreateAgentResultDto;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OlrSessionInfoDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;
import com.company.product.api.services.recovery.dto.TargetInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.FlrUtils;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.call.ProlongResponse;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.OperationStatus;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.rts.util.SessionInfo;
import com.company.product.services.rts.util.TargetInfo;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.ui.api.filter.TypedDataFilter;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

import static com.company.product.services.core.facade.DtoHelperService.convertTo;

/**
 * Spring service bound as the remote implementation of RtsItemRecoveryManagement. Its only fields
 * are injected collaborators, so all session and operation state lives behind those services
 * rather than in this object.
 */
@Service
@RemotingApiAction(RtsItemRecoveryManagement.class)
public class RtsItemRecoveryFacade implements RtsItemRecoveryManagement {

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;
    @Autowired
    private ItemDtoFactory itemDtoFactory;
    @Autowired
    private EphemeralDataService ephemeralDataService;
    @Autowired
    private TransporterService transporterService;
    /**
     * Only used to report failures while removing finished list operations; those failures are
     * logged here instead of being rethrown.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private TransporterHostService transporterHostService;

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public List<SessionInfoDto> listSessions() throws RtsItemRecoveryException {
        try {
            return rtsItemRecoveryService.listSessions().stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public CreateAgentResultDto createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryException {
        // Runs before the try block, so an out-of-range port fails with the plain validation error
        // rather than a wrapped one. A null port passes and may later be filled from the discovery
        // item.
        ValidationUtils.assertNullOrInRange(request.getPort(), CommonConstants.MIN_NETWORK_PORT_NUMBER, CommonConstants.MAX_NETWORK_PORT_NUMBER, "common.error.valid.number.range", "SSH Port");
        try {
            TransporterHost th;
            TransporterHost proxyTh = null;
            // Picks the agent host th in one of three ways. In proxy mode it is looked up by IP
            // address and a separate proxy transporter is also chosen. With a non-master-password
            // credential it is looked up by IP only. With a master password it is looked up by IP,
            // VM name and credential, and the request vid may be filled in.
            if (request.isUseProxyTransporterToVmAgent()) {
                th = transporterHostService.getVmAgentByHost(request.getIpAddress());
                if (request.getProxyTransporterVid() != null) {
                    proxyTh = transporterService.getByVid(request.getProxyTransporterVid());
                } else {
                    // Without an explicit proxy vid, the proxy falls back to the transporter host
                    // that owns the backup repository of the request's savepoint.
                    BackupRepository backupRepository = this.backupRepositoryService.getBackupRepositoryBySavepoint(
                        request.getSavepointId());
                    proxyTh = backupRepository.getTransporterHost();
                }
                // Both ways of choosing the proxy can yield null; that case stops the call with a
                // localized error, which the outer catch wraps again.
                if (proxyTh == null)
                    throw new RtsItemRecoveryException(Lang.get("services.rts.proxy.transporter.does.not"
                        + ".find.error"));

                request.setIpAddress(request.getIpAddress());
            } else if (request.getCredential().getType() != ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD) {
                th = transporterService.getVmAgentOnHost(request.getIpAddress());
            } else {
                th = transporterService.getVmAgentOnHost(request.getIpAddress(), request.getVmName(),
                    request.getCredential());
                // A vid supplied by the caller is kept; only a missing vid is taken from the VM of
                // the found agent host.
                if (request.getVid() == null) {
                    request.setVid(th.getVmVid());
                }
            }

            // With no agent host found, nothing can supply credentials, so the request must
            // already carry a username. An empty username fails validation inside the try and is
            // therefore wrapped.
            if (th == null) {
                ValidationUtils.assertNotEmpty(request.getCredential().getUsername(), "common.error.empty"
                    + ".value", "username");
            } else {
                // A credential counts as supplied when it references a stored credential by id or
                // carries a non-empty username. For example, id null and username "" gives false.
                boolean hasInputCredential = request.getCredential().getId() != null
                    || !StringUtils.isEmpty(request.getCredential().getUsername());
                PhysicalDiscoveryItem di = null;

                // The discovery item is only looked up for non-master-password credentials, and
                // only when the host has physical deployment info. For a master password the
                // supplied flag is forced to false, so the credential is always rebuilt and di
                // stays null.
                if (request.getCredential().getType() != ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD) {
                    PhysicalDeploymentInfo deploymentInfo = th.getPhysicalDeploymentInfo();
                    if (deploymentInfo != null) {
                        PhysicalMachine pm = deploymentInfo.getPhysicalMachine();
                        di = gr.reattach(pm.getDiscoveryItem());
                    }
                } else {
                    hasInputCredential = false;
                }

                // When no credential was supplied, one is built from the discovery item's stored
                // credentials. If there is no discovery item, the fields come from a freshly
                // constructed Credential. The type becomes PASSWORD unless the request used
                // MASTER_PASSWORD, which is kept.
                if (!hasInputCredential) {
                    Credential credentials = new Credential();
                    if (di != null) {
                        credentials = physicalDiscoveryItemService.getCredentials(di);
                    }
                    CredentialDto credentialDto = new CredentialDto()
                        .setType(request.getCredential().getType() != ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD ?
                            ApiConstants.CREDENTIAL_TYPE.PASSWORD :
                            ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD)
                        .setUsername(credentials.getUsername())
                        .setPassword(credentials.getPassword())
                        .setPrivateKey(credentials.getPrivateKey())
                        .setKeyPassword(credentials.getKeyPassword())
                        .setPrivateKeyFileName(credentials.getPrivateKeyFileName());

                    request.setCredential(credentialDto);
                }

                // The SSH port is defaulted from the discovery item only for Linux transporters,
                // only when the caller left the port empty, and only when a username is now
                // present.
                if (th.isLinuxTransporter() && request.getPort() == null
                    && di != null && request.getCredential().getUsername() != null) {
                    request.setPort(di.getSshPort());
                }
            }

            // Fully qualified because the API package has a CreateAgentRequest with the same
            // simple name; this is the service-layer request. The transporter vid is null when no
            // host was found, and a null app type becomes NONE through convertAppType.
            com.company.product.services.rts.rts.core.call.CreateAgentRequest createRequest
                = new com.company.product.services.rts.rts.core.call.CreateAgentRequest()
                .setTransporterVid(th == null ? null : InventoryTypeService.toVid(th))
                .setTransporterHost(th)
                .setProxyTransporterHost(proxyTh)
                .setMountToProxyTransporter(request.isUseProxyTransporterToVmAgent())
                .setCredential(request.getCredential())
                .setVid(request.getVid())
                .setProxyTransporterVid(proxyTh != null ? InventoryTypeService.toVid(proxyTh) : null)
                .setIpAddress(request.getIpAddress())
                .setPort(request.getPort())
                .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                .setIsSourceWindows(request.getIsSourceWindows())
                .setCreateSnapshot(request.getCreateSnapshot())
                .setAppType(convertAppType(request.getAppType()));
            CreateAgentResponse response = rtsItemRecoveryService.createAgentSession(createRequest);
            // The service's session UUID and operation id are passed back so the client can poll
            // the new session.
            return new CreateAgentResultDto(response.getSessionUuid(), response.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    public FlrCreateResultDto createHostVirtualMountSession(String vid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", "vid");
        try {
            return rtsItemRecoveryService.createHostVirtualMountSession(vid);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    public void prolongVirtualMountSession(String sessionUuid) throws RtsItemRecoveryException {
        rtsItemRecoveryService.prolongVirtualMountSession(sessionUuid);
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public void closeAgentSession(String sessionUuid, boolean force, boolean isAsync) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            CloseRequest request = new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(isAsync);
            rtsItemRecoveryService.closeAgentSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public AgentSessionStateDto getAgentState(String sessionUuid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
            return new AgentSessionStateDto(convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, response.getState()),
                null);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrCreateResultDto createVirtualMountSession(String sessionUuid,
                                                        CreateRequestDto request) throws RtsItemRecoveryException {

        // These checks run before the try, so a missing field surfaces as the validation error
        // itself, not as RtsItemRecoveryException.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotNull(request.getHvType(), "common.error.empty.value", "request.hvType");
        ValidationUtils.assertNotNull(request.getType(), "common.error.empty.value", "request.type");
        ValidationUtils.assertValidId(request.getId(), "common.error.valid.id", "request.id");
        ValidationUtils.assertValidId(request.getSpId(), "common.error.valid.id", "request.spId");

        // The source must be a backup or a VM. The vid is built from the converted type and the
        // id, and any other type is rejected with FeatureNotSupportedException outside the try.
        ResourceConstants.TYPE targetType = convertTo(ResourceConstants.TYPE.class,
            request.getType());
        String targetVid = InventoryTypeService.toVid(targetType, request.getId());
        if (!InventoryTypeService.isBackup(targetVid) && !InventoryTypeService.isVm(targetVid))
            throw new FeatureNotSupportedException("unsupported source type");

        try {
            // The mount is always requested asynchronously, so the caller follows it through the
            // returned operation id. The drive UUID array becomes a list, and a null array stays
            // null.
            VirtualMountRequest virtualMountRequest = new VirtualMountRequest()
                .setHvType(convertTo(CommonConstants.HvType.class, request.getHvType()))
                .setUserSessionId(AuthenticationInfoService.getUserSessionId())
                .setType(convertTo(ResourceConstants.TYPE.class, request.getType()))
                .setId(request.getId())
                .setSpId(request.getSpId())
                .setAsync(true)
                .setAppType(convertAppType(request.getAppType()))
                .setAppScan(request.getAppScan())
                .setOriginalDriveUuids(request.getOriginalDriveUuids() != null ?
                    Arrays.asList(request.getOriginalDriveUuids()) : null)
                .setSpEncryptionPasswordId(request.getSpEncryptionPasswordId());
            OpenResponse result = rtsItemRecoveryService.createVirtualMountSession(sessionUuid, virtualMountRequest);

            return new FlrCreateResultDto(result.getSessionUuid(), result.getOperationId());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Maps a null API app type to NONE so the service never receives null. Any other value is
     * converted by enum conversion.
     */
    private FlrConstants.APP_TYPE convertAppType(ApiConstants.RECOVERY_APP_TYPE appType) {
        return Objects.nonNull(appType)
            ? convertTo(FlrConstants.APP_TYPE.class, appType)
            : FlrConstants.APP_TYPE.NONE;
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public void closeVirtualMountSession(String sessionUuid, boolean force) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            CloseRequest request = new CloseRequest().setSessionUuid(sessionUuid).setForce(force).setAsync(true);
            rtsItemRecoveryService.closeVirtualMountSession(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public AgentSessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        try {
            ProlongResponse response = rtsItemRecoveryService.getStateAndProlong(sessionUuid);
            // A session the service reports as absent yields null rather than an error, so callers
            // must handle a null state.
            if (!response.isExists()) {
                return null;
            }

            List<OlrSessionInfoDto> olrSessions;
            // The map keys are service-side paths. Each is converted with the flag set to true,
            // the opposite of the setting used for incoming client paths in list, search and
            // recover. Both the converted path and the original path go into the DTO.
            Map<String, FlrConstants.APP_TYPE> olrSessionInfo = response.getOlrSessionInfo();
            if (olrSessionInfo != null) {
                olrSessions = new ArrayList<>(olrSessionInfo.size());
                FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
                for (String path : olrSessionInfo.keySet()) {
                    String uiPath = RtsUtils.convertPath(path, resolver, true);
                    FlrConstants.APP_TYPE appType = olrSessionInfo.get(path);
                    OlrSessionInfoDto olrSessionInfoDto = new OlrSessionInfoDto(uiPath, path,
                        convertTo(ApiConstants.RECOVERY_APP_TYPE.class, appType));
                    olrSessions.add(olrSessionInfoDto);
                }
            } else {
                // Returns an empty list instead of null when there is no OLR info, unlike
                // getAgentState, which always sends null.
                olrSessions = Collections.emptyList();
            }
            return new AgentSessionStateDto(
                convertTo(ApiConstants.RECOVERY_SESSION_STATE.class, response.getState()),
                olrSessions
            );
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrListDto<RecoverableItemDto> list(String sessionUuid,
                                               @N String path,
                                               ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode,
                                               @N Integer start,
                                               @N Integer limit) throws RtsItemRecoveryException {
        return list(sessionUuid,
            path,
            listFilter,
            listMode,
            start,
            limit,
            RtsItemRecoveryFacadeListType.ORDINARY_LIST_TYPE
        );
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrListDto<RecoverableItemDto> ordinaryList(String sessionUuid,
                                                       String path,
                                                       ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                       ApiConstants.RECOVERY_LIST_MODE listMode,
                                                       Integer start,
                                                       Integer limit) throws RtsItemRecoveryException {
        return list(sessionUuid,
            path,
            listFilter,
            listMode,
            start,
            limit,
            RtsItemRecoveryFacadeListType.ORDINARY_LIST_TYPE
        );
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrListDto<RecoverableItemDto> treeList(String sessionUuid,
                                                   String path,
                                                   ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                   ApiConstants.RECOVERY_LIST_MODE listMode,
                                                   Integer start,
                                                   Integer limit) throws RtsItemRecoveryException {
        return list(sessionUuid,
            path,
            listFilter,
            listMode,
            start,
            limit,
            RtsItemRecoveryFacadeListType.TREE_LIST_TYPE
        );
    }

    private FlrListDto<RecoverableItemDto> list(String sessionUuid,
                                                @N String path,
                                                ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                ApiConstants.RECOVERY_LIST_MODE listMode,
                                                @N Integer start,
                                                @N Integer limit,
                                                RtsItemRecoveryFacadeListType rtsItemRecoveryFacadeListType)
        throws RtsItemRecoveryException {

        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        // Leading doubled slashes are collapsed before the resolver sees the path. See refinePath.
        path = refinePath(path);

        try {
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
            path = RtsUtils.convertPath(path, resolver, false);
            // Whatever convertPath yields, a null or empty result means the root, "/". The root
            // flag below is computed after this, so null and "" paths also count as root requests.
            path = (path == null || path.isEmpty()) ? "/" : path;

            String operationId = null;
            boolean rootFolderRequest = "/".equals(path);
            FlrConstants.LIST_FILTER targetListFilter = convertTo(FlrConstants.LIST_FILTER.class, listFilter);
            FlrConstants.LIST_MODE targetListMode = convertTo(FlrConstants.LIST_MODE.class, listMode);
            FlrSessionListResult result;
            try {
                ListPathRequest request = new ListPathRequest()
                    .setUuid(sessionUuid)
                    .setPath(path)
                    .setListMode(targetListMode)
                    .setListFilter(targetListFilter)
                    .setStart(start)
                    .setLimit(limit);
                // The service starts a list operation and returns its id, which is then used to
                // fetch the result. The finally block removes the operation whenever an id was
                // assigned, even if fetching the result failed.
                operationId = rtsItemRecoveryService.virtualMountList(
                    request,
                    rtsItemRecoveryFacadeListType
                );
                result = rtsItemRecoveryService.getVirtualMountListResult(sessionUuid, operationId);
            } finally {
                if (operationId != null) {
                    // A failure while removing the operation is only logged through the alerter.
                    // This lets it neither hide the original exception nor discard a result that
                    // was already fetched.
                    try {
                        rtsItemRecoveryService.removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }

            String dbName = null;
            // The database name is resolved only in APP_CONTENTS mode; in every other mode
            // wrapListResult receives null.
            if (targetListMode == FlrConstants.LIST_MODE.APP_CONTENTS) {
                dbName = rtsItemRecoveryService.getDbName(sessionUuid, path);
            }

            // Null paging arguments default to start 0 and the FLR maximum object count. For
            // example, start null and limit 50 becomes 0 and 50.
            return rtsItemRecoveryService.wrapListResult(result,
                start == null ? 0 : start,
                limit == null ? CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT : limit,
                targetListFilter,
                rootFolderRequest,
                resolver,
                dbName);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Drops one leading slash at a time for as long as the path starts with "//", leaving a single
     * leading slash. For example, "///a" becomes "//a" and then "/a". "/a", "" and null are
     * returned unchanged.
     */
    private String refinePath(String path) {
        if (Objects.nonNull(path)) {
            String doublePathSeparatorFlr = "//";
            while (path.indexOf(doublePathSeparatorFlr) == 0) {
                path = path.substring(1);
            }
        }
        return path;
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrListDto<RecoverableItemDto> listFileSystem(String sessionUuid,
                                                         @N String path,
                                                         ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                                         ApiConstants.RECOVERY_LIST_MODE listMode,
                                                         @N Integer start,
                                                         @N Integer limit)
        throws RtsItemRecoveryException {

        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        try {
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);

            String operationId = null;
            boolean rootFolderRequest = "/".equals(path);
            FlrConstants.LIST_FILTER targetListFilter = convertTo(FlrConstants.LIST_FILTER.class,
                listFilter);
            FlrConstants.LIST_MODE targetListMode = convertTo(FlrConstants.LIST_MODE.class,
                listMode);
            FlrSessionListResult result;
            try {
                ListPathRequest request = new ListPathRequest()
                    .setUuid(sessionUuid)
                    .setPath(path)
                    .setListMode(targetListMode)
                    .setListFilter(targetListFilter)
                    .setStart(start)
                    .setLimit(limit);
                operationId = rtsItemRecoveryService.listFileSystem(request);
                result = rtsItemRecoveryService.getListFilesystemResult(sessionUuid, operationId);
            } finally {
                // Same cleanup rule as in list: the operation is always removed once started, and
                // removal errors are only logged.
                if (operationId != null) {
                    try {
                        rtsItemRecoveryService.removeOperation(sessionUuid, operationId);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }

            return rtsItemRecoveryService.wrapListResult(result,
                Objects.isNull(start) ? 0 : start,
                Objects.isNull(limit) ? CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT : limit,
                targetListFilter,
                rootFolderRequest,
                resolver,
                null);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public String search(SearchRequest request) throws RtsItemRecoveryException {
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getSessionUuid(), "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotNull(request.getFilter(), "common.error.empty.value", "filter");
        try {
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(request.getSessionUuid());
            String path = RtsUtils.convertPath(request.getPath(), resolver, false);
            TypedDataFilter filter = request.getFilter();
            // Clamps the requested result count and mutates the caller's filter in place. A count
            // of 0 or below, or one above FLR_MAX_SEARCH_RESULTS, becomes that maximum; a count of
            // 10 stays 10 when the maximum is higher.
            if (filter.getCount() <= 0 || filter.getCount() > CommonConstants.FLR_MAX_SEARCH_RESULTS) {
                filter.setCount(CommonConstants.FLR_MAX_SEARCH_RESULTS);
            }

            return rtsItemRecoveryService.search(request.getSessionUuid(), path, filter);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrExtendedInfoDto detectSourceVm(Long savepointId) throws RtsItemRecoveryException {
        ValidationUtils.assertValidId(savepointId, "common.error.empty.value", "savepointId");
        try {
            VirtualMachine virtualMachine = rtsItemRecoveryService.detectSourceVm(savepointId);
            TransporterHost transporterHost = rtsItemRecoveryService.detectTransporterHost(savepointId);
            // The direct-connect flag is true only when a transporter host was detected and it is
            // marked as a proxy transporter.
            boolean transporterHasDirectConnectEnabled = transporterHost != null
                && transporterHost.getIsProxyTransporter();
            // Missing VM or transporter gives null vids, and a missing VM also gives false for the
            // Windows flag. The third argument is always null here.
            return new FlrExtendedInfoDto(virtualMachine == null ? null : InventoryTypeService.toVid(virtualMachine),
                transporterHost == null ? null : InventoryTypeService.toVid(transporterHost),
                null,
                virtualMachine == null ? false : virtualMachine.isWindowsPlatform(),
                transporterHasDirectConnectEnabled);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrExtendedInfoDto detectSourceVmData(String vid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", "vid");
        try {
            // The returned DTO echoes the given vid even when the lookup finds no VM; in that case
            // the Windows flag is false. The transporter and direct-connect fields are always
            // empty.
            VirtualMachine virtualMachine = InventoryUtils.get(gr, vid);
            return new FlrExtendedInfoDto(vid, null, null,
                virtualMachine != null && virtualMachine.isWindowsPlatform(), false);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public String detectSourceVmIpAddress(String vid) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(vid, "common.error.empty.value", "vid");
        try {
            return rtsItemRecoveryService.detectSourceVmIpAddress(vid);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public void remove(String sessionUuid, String operationId) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public OperationStatusDto getOperationStatus(String sessionUuid,
                                                 String operationId) throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            // A null status from the service is passed through as null. Otherwise state, reason,
            // hint, progress and found count are copied, and the state enum is converted to the
            // API form.
            OperationStatus status = rtsItemRecoveryService.getOperationState(sessionUuid, operationId);
            if (status == null) {
                return null;
            } else {
                return new OperationStatusDto()
                    .setId(status.getOperationId())
                    .setState(convertTo(ApiConstants.RECOVERY_OPERATION_STATE.class, status.getState()))
                    .setReason(status.getReason())
                    .setReasonHint(status.getReasonHint())
                    .setProgress(status.getProgress())
                    .setFound(status.getFound());
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId)
        throws RtsItemRecoveryException {
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            FlrSessionListResult result = rtsItemRecoveryService.getListResult(sessionUuid, operationId);
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sessionUuid);
            // The root flag comes from the path stored in the result itself, since this call
            // receives no path.
            boolean rootFolderRequest = "/".equals(result.getPath());

            // Search results are wrapped with FlrUtils as VirtualMountFsObject items. Plain
            // listings use the NORMAL filter and the full range from 0 to the FLR maximum object
            // count.
            if (result.isSearch()) {
                return wrapSearchListResult(result, resolver);
            }

            return rtsItemRecoveryService.wrapListResult(result,
                0,
                CommonConstants.FLR_MAX_RETURNED_OBJECT_COUNT_LIMIT,
                FlrConstants.LIST_FILTER.NORMAL,
                rootFolderRequest,
                resolver,
                null);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Routes search results through FlrUtils with this facade's item DTO factory and the
     * virtual-mount object type.
     */
    private FlrListDto<RecoverableItemDto> wrapSearchListResult(FlrSessionListResult result,
                                                                FilesystemObjectNameResolver resolver) {
        return FlrUtils.wrapSearchListResult(result, itemDtoFactory, VirtualMountFsObject.class, resolver);
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR", "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OLR_MS_AD",
        "PERMISSION_RUN_OLR_MS_EXCHANGE" })
    public String recover(FileRecoveryRequest request) throws RtsItemRecoveryException {
        try {
            // Reads the agent session context stored under "ITEM_RECOVERY_SERVICE" for this
            // session UUID. The resolver comes from that context's virtual mount session, so
            // recovery needs an agent session that already has a virtual mount attached.
            AgentSessionContext context = ephemeralDataService.get(
                "ITEM_RECOVERY_SERVICE", request.getSessionUuid());
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(
                context.getVirtualMountSessionContext().getUuid());
            List<String> paths = request.getPaths();
            List<String> convertedPaths = new ArrayList<>(paths.size());
            for (String path : paths) {
                convertedPaths.add(RtsUtils.convertPath(path, resolver, false));
            }
            // The request's own path list is rewritten in place, so the service receives the
            // converted paths through the same request object. This requires getPaths to return a
            // mutable list; an unmodifiable one would throw, and the catch would wrap it.
            paths.clear();
            paths.addAll(convertedPaths);
            return rtsItemRecoveryService.recover(request);
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR" })
    public List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest)
        throws RtsItemRecoveryException {
        ValidationUtils.assertNotNull(fsRequest, "common.error.empty.value", "fsRequest");
        ValidationUtils.assertNotEmpty(fsRequest.getFileSystemInfoRequests(), "common.error.empty.value",
            "fsRequest.fileSystemInfoRequests");
        ValidationUtils.assertNotEmpty(sessionUuid, "common.error.empty.value", "sessionUuid");

        return rtsItemRecoveryService.convertOsPathToPartitionPath(sessionUuid, fsRequest);
    }

    @Override
    @RemotingApiMethod
    @Secured({ "PERMISSION_RUN_FLR" })
    public boolean isNasTransporterOnboardRepository(Long spId) throws RtsItemRecoveryException {
        try {
            // A null savepoint id answers false without touching the repository.
            if (spId == null) {
                return false;
            }
            BackupRepository backupRepository = this.backupRepositoryService.getBackupRepositoryBySavepoint(spId);
            TransporterHost th = backupRepository.getTransporterHost();
            // True only when the repository's transporter host exists and is either a NAS
            // transporter by its runtime version or runs on FreeBSD.
            return th != null &&
                (DeployUtils.isNasTransporter(th.getRuntimeInfo().getVersion()) || th.getRuntimeInfo().isFreeBsd());
        } catch (Throwable t) {
            throw new RtsItemRecoveryException(t);
        }
    }

    /**
     * Copies session fields into the API DTO and converts the type enum. The target info is
     * optional and maps to a null TargetInfoDto when absent.
     */
    private SessionInfoDto toDto(SessionInfo si) {
        TargetInfo targetInfo = si.getTargetInfo();
        return new SessionInfoDto(
            si.getUuid(),
            convertTo(SessionInfoDto.TYPE.class, si.getType()),
            si.getSavepointUuid(),
            si.getDurationSeconds(),
            targetInfo == null ? null : new TargetInfoDto(
                targetInfo.getVid(),
                targetInfo.getName(),
                targetInfo.getAddress()
            )
        );
    }

}
