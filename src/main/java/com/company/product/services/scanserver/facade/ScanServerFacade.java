/*
 * Exposes scan server management as remoting API actions, each guarded by a permission. The
 * actions list, read, save and remove scan servers, check whether a server can be removed, and
 * test antivirus availability on a host. Each action turns API DTOs into service requests, calls
 * ScanServerService, and maps entities or responses back to DTOs. Stored passwords never leave in
 * a DTO; a placeholder is sent instead and recognised again when a test comes back. Failures are
 * rethrown as ScanServerManagementException.
 */
package com.company.product.services.scanserver.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.scanserver.ScanServerManagement;
import com.company.product.api.services.scanserver.ScanServerManagementException;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.api.services.scanserver.dto.ScanServerDto;
import com.company.product.api.services.scanserver.dto.ScanServerShortDto;
import com.company.product.api.services.scanserver.dto.SourceObjectDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableRequestDto;
import com.company.product.api.services.scanserver.dto.TestAntivirusAvailableResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.ScanServerFilter;
import com.company.product.services.scanserver.core.ScanServerHelperService;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(ScanServerManagement.class)
public class ScanServerFacade implements ScanServerManagement {

    /**
     * Resolver used for filtered list queries, for the read block in canRemove and for reattaching
     * discovery items before their credentials are read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private ScanServerService scanServerService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private ScanServerHelperService scanServerHelperService;

    /**
     * Lists scan servers that match the request's filter, or all of them sorted by ID when there
     * is no filter, as short DTOs without credentials.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_LIST_SCAN_SERVERS")
    public ListResponse<ScanServerShortDto> list(ListRequest request) throws ScanServerManagementException {
        try {
            List<ScanServerShortDto> dtoList = toDto(getScanServers(request));
            // The total passed to the response is the size of the returned list, not a separate
            // count from the query.
            return new ListResponse<>(dtoList, dtoList.size());
        } catch (Exception e) {
            // Any failure, including a failed query, is reported as a
            // ScanServerManagementException with no cause attached.
            throw new ScanServerManagementException();
        }
    }

    /**
     * Loads one scan server by ID and returns its full DTO; toDto puts the placeholder in place of
     * the stored password.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    public ScanServerDto get(Long id) throws ScanServerManagementException {
        try {
            ScanServer scanServer = getScanServer(id);
            return toDto(scanServer);
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    /**
     * Validates the DTO, rejects a name or host clash for an existing ID, and hands a
     * SaveScanServerRequest to the service, which returns the saved server's ID.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    public Long save(ScanServerDto scanServerDto) throws ScanServerManagementException {
        try {
            Long id = scanServerDto.getId();
            String host = scanServerDto.getHost();
            String name = scanServerDto.getName();
            ApiConstants.PLATFORM platform = scanServerDto.getPlatform();
            Integer loadFactor = scanServerDto.getLoadFactor();
            // The assertions check the values read above, in this order: DTO, ID (null or valid),
            // name, platform, host, load factor. The first failure stops the save.
            ValidationUtils.assertNotNull(scanServerDto, "common.error.empty.value", new Object[]{"scanServerDto"});
            ValidationUtils.assertNullOrValidId(id, "common.error.empty.value", new Object[]{"scanServerDto.id"});
            ValidationUtils.assertNotEmpty(name, "common.error.empty.value", new Object[]{"scanServerDto.name"});
            ValidationUtils.assertNotNull(platform, "common.error.empty.value", new Object[]{"scanServerDto.platform"});
            ValidationUtils.assertNotEmpty(host, "common.error.empty.value", new Object[]{"scanServerDto.host"});
            ValidationUtils.assertNotNull(loadFactor, "common.error.empty.value", new Object[]{"scanServerDto.loadFactor"});
            // The duplicate check runs only when an ID is given; a DTO with a null ID goes
            // straight to the service without it.
            if (id != null) {
                String serverDuplicatedMessage = checkScanServerDuplicated(id, host, name);
                if (serverDuplicatedMessage != null) {
                    throw new ScanServerManagementException(serverDuplicatedMessage);
                }
            }

            // The API platform enum is converted to the common one; the credential DTO is passed
            // on as received, placeholder password included.
            SaveScanServerRequest request =
                    new SaveScanServerRequest().setId(id).setName(name).setPlatform(DtoHelperService.convertTo(CommonConstants.PLATFORM.class, platform))
                            .setHost(host).setCredential(scanServerDto.getCredential()).setLoadFactor(loadFactor);

            return scanServerService.save(request);
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    /**
     * Reports whether a scan server can be removed, with the items that block removal and the job
     * that owns it, without removing anything.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_REMOVE_SCAN_SERVERS")
    public OperationCheckResponseDto canRemove(Long id) throws ScanServerManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
            ScanServer scanServer = getScanServer(id);
            // One-element array so the lambda passed to gr.read can hand its result back, since a
            // lambda cannot assign an enclosing local variable.
            OperationCheckResponseDto[] responseDto = new OperationCheckResponseDto[1];
            gr.read(() -> {
                OperationCheckResponse response = scanServerService.canRemove(scanServer);
                responseDto[0] = dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
            });
            return responseDto[0];
        } catch (Exception e) {
            throw new ScanServerManagementException(e);
        }
    }

    /**
     * Validates the ID, loads the server and removes it. Throwable is caught, so errors as well as
     * exceptions are wrapped.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_REMOVE_SCAN_SERVERS")
    public void remove(Long id) throws ScanServerManagementException {
        try {
            ValidationUtils.assertValidId(id, "common.error.valid.id", new Object[]{"id"});
            ScanServer scanServer = getScanServer(id);
            scanServerService.remove(scanServer);
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    /**
     * Tests whether antivirus can be used on the host named by the create-agent request. It fills
     * in missing credential and port values before building the service request.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    public TestAntivirusAvailableResponseDto testAntivirusAvailable(TestAntivirusAvailableRequestDto requestDto)
            throws ScanServerManagementException {
        Long scanServerId = requestDto.getScanServerId();
        CreateAgentRequest createAgentRequest = requestDto.getCreateAgentRequest();
        CredentialDto credential = createAgentRequest.getCredential();
        try {
            // The SSH port may be null; otherwise it must lie within the common network port
            // range.
            ValidationUtils.assertNullOrInRange(createAgentRequest.getPort(), CommonConstants.MIN_NETWORK_PORT_NUMBER, CommonConstants.MAX_NETWORK_PORT_NUMBER, "common.error.valid.number.range", new Object[]{"SSH Port"});
            // The host checked for duplicates is the request's IP address, so testing a host or
            // name already used by another scan server fails before any connection.
            String serverDuplicatedMessage = checkScanServerDuplicated(scanServerId, createAgentRequest.getIpAddress(), requestDto.getScanServerName());
            if (serverDuplicatedMessage != null) {
                throw new ScanServerManagementException(serverDuplicatedMessage);
            }

            TransporterHost th = physicalTransporterHostService.getPhysicalTransporterByHost(createAgentRequest.getIpAddress());
            // With no physical transporter on this IP, the caller must supply a username; the
            // password may still be the placeholder.
            if (th == null) {
                ValidationUtils.assertNotEmpty(credential.getUsername(), "common.error.empty.value", new Object[]{"username"});

                // The placeholder comes from get(). It is swapped for the stored password only
                // when the server exists and its host is unchanged; if the host differs, the
                // placeholder is sent as is.
                if (scanServerId != null && "$FAKE_PASSWORD$".equals(credential.getPassword())) {
                    // reuse the stored password when testing an existing scan server on its stored host
                    ScanServer scanServer = getScanServer(scanServerId);
                    if (StringUtils.equals(scanServer.getHost(), createAgentRequest.getIpAddress())) {
                        credential.setPassword(scanServer.getPassword());
                    }
                }
            } else {
                // Input counts as a credential if it names a stored credential ID or carries a
                // non-empty username; otherwise the discovery item's credentials are used.
                boolean hasInputCredential = credential.getId() != null || !StringUtils.isEmpty(credential.getUsername());
                PhysicalDeploymentInfo di = th.getPhysicalDeploymentInfo();
                PhysicalMachine pm = di.getPhysicalMachine();
                // The discovery item is reattached through the resolver before its credentials and
                // SSH port are read from it.
                PhysicalDiscoveryItem dItem = gr.reattach(pm.getDiscoveryItem());
                // set defaults of Credential and port
                if (!hasInputCredential) {
                    Credential credentials = physicalDiscoveryItemService.getCredentials(dItem);
                    // The copied credential is always typed PASSWORD, even though private key
                    // fields are copied along with it.
                    CredentialDto credentialDto = new CredentialDto().setType(ApiConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(credentials.getUsername())
                            .setPassword(credentials.getPassword()).setPrivateKey(credentials.getPrivateKey()).setKeyPassword(credentials.getKeyPassword())
                            .setPrivateKeyFileName(credentials.getPrivateKeyFileName());

                    createAgentRequest.setCredential(credentialDto);
                }
                // Only Linux transporters get a default port, and only when the caller left it
                // null, so an explicit port is kept.
                if (th.isLinuxTransporter() && createAgentRequest.getPort() == null) {
                    createAgentRequest.setPort(dItem.getSshPort());
                }
            }

            // Builds the agent request for the service: the transporter VID is set only when a
            // transporter was found, cleanup on failure is always requested, and a null app type
            // becomes NONE.
            com.company.product.services.rts.rts.core.call.CreateAgentRequest createRequest = new com.company.product.services.rts.rts.core.call.CreateAgentRequest()
                    .setTransporterVid(th == null ? null : InventoryTypeService.toVid(th))
                    .setCredential(createAgentRequest.getCredential()).setVid(createAgentRequest.getVid()).setIpAddress(createAgentRequest.getIpAddress())
                    .setPort(createAgentRequest.getPort()).setUserSessionId(AuthenticationInfoService.getUserSessionId())
                    .setIsSourceWindows(createAgentRequest.getIsSourceWindows()).setCreateSnapshot(createAgentRequest.getCreateSnapshot())
                    .setAppType(convertAppType(createAgentRequest.getAppType())).setRunCleanupOnFailures(true);
            
            // Asks the service to correct the platform while testing.
            TestAntivirusAvailableRequest request = new TestAntivirusAvailableRequest().setScanServerId(scanServerId)
                    .setCreateAgentRequest(createRequest).setNeedCorrectPlatform(true);
            TestAntivirusAvailableResponse response = scanServerService.testAntivirusAvailable(request);
            // The caller's request UUID is copied onto the response so the caller can match it to
            // its request.
            return toDto(response).setRequestUuid(requestDto.getRequestUuid());
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    /**
     * Runs antivirus tests for a set of source objects within a read-only transaction and returns
     * one DTO per test response.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_SCAN_SERVERS")
    @Transactional(readOnly = true)
    public List<TestAntivirusAvailableResponseDto> testMalwareDetectionSettings(MalwareDetectionDto dto)
            throws ScanServerManagementException {
        List<TestAntivirusAvailableResponse> responses = new ArrayList<>();
        List<TestAntivirusAvailableRequest> requests = new ArrayList<>();

        String connectedIpAddress = dto.getConnectedIpAddress();
        String connectedAgentSession = dto.getConnectedAgentSession();
        Long scanServerId = dto.getScanServerId();
        try {
            // A test request is built for each source from its source and savepoint VIDs, the scan
            // server and the connected IP address.
            for (SourceObjectDto sourceObjectDto : dto.getSourceObjectDtos()) {
                String sourceVid = sourceObjectDto.getSourceVid();
                String savepointVid = sourceObjectDto.getSavepointVid();
                TestAntivirusAvailableRequest request = scanServerService.createTestAntivirusAvailableRequest(sourceVid, savepointVid, scanServerId,
                        connectedIpAddress, false);
                com.company.product.services.rts.rts.core.call.CreateAgentRequest createAgentRequest = request.getCreateAgentRequest();
                if (createAgentRequest == null) {
                    // no agent to create: test through the already connected agent session
                    responses.add(scanServerHelperService.testAntivirusAvailable(connectedAgentSession));
                    // This returns at once with a single response, so sources after this one and
                    // requests gathered so far are not tested.
                    return responses.stream().map(this::toDto).collect(Collectors.toList());
                }
                // Requests are deduplicated by IP address, keeping the first. Sources on hostA,
                // hostA and hostB give two requests, one for each host.
                if (!isExistingHost(requests, createAgentRequest.getIpAddress())) {
                    requests.add(request);
                }
            }

            // The service tests all gathered requests together, and its responses replace the
            // empty list.
            responses = scanServerService.testMalwareDetectionSettings(requests);
            return responses.stream().map(this::toDto).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    /**
     * Returns a reason message if another scan server already uses the name or host, else null. A
     * server with the same ID is skipped, so a server does not clash with itself.
     */
    private String checkScanServerDuplicated(Long scanServerId, String scanServerHost, String scanServerName) throws ScanServerManagementException {
        String message = null;
        try {
            // Loads every scan server through the default filter sorted by ID, since a null
            // request carries no filter.
            List<ScanServer> scanServers = getScanServers(null);
            if (scanServers.isEmpty()) {
                return null;
            }
            // With a null scanServerId, no stored ID equals it, so every server takes part in the
            // comparison.
            boolean isDisplayNameExisting =
                    scanServers.stream().anyMatch(scanServer -> !scanServer.getId().equals(scanServerId) && scanServer.getName().equals(scanServerName));
            if (isDisplayNameExisting) {
                message = ScanServerServiceConstants.REASON.DISPLAY_NAME_EXITS.getDescription();
            }

            boolean isHostExisting =
                    scanServers.stream().anyMatch(scanServer -> !scanServer.getId().equals(scanServerId) && scanServer.getHost().equals(scanServerHost));
            // The host message overwrites the name message. For servers 1 (name a, host h1) and 2
            // (name a, host h2), a call with ID 3, name a and host h2 returns the host reason.
            if (isHostExisting) {
                message = ScanServerServiceConstants.REASON.HOST_EXITS.getDescription();
            }

            return message;
        } catch (Throwable t) {
            throw new ScanServerManagementException(t);
        }
    }

    private List<ScanServer> getScanServers(ListRequest request) throws ScanServerServiceException {
        try {
            // Uses the request's filter when it has one; otherwise every scan server is listed,
            // sorted by ID.
            DataFilter filter = (request != null && request.getFilter() != null) ? request.getFilter() : DataFilter.createSortedBy(ScanServerFilter.ID);
            ListResult list = gr.getList(ScanServer.class, FilterUtils.convertCriteria(ScanServerFilter.class, filter));
            // Only the list from the result is returned; the rest of the ListResult is not used.
            return list.getList();
        } catch (Exception e) {
            throw new ScanServerServiceException(e);
        }
    }

    /**
     * Loads a scan server through the service. Callers depend on this for the entity passed to
     * canRemove, remove and the password lookup.
     */
    private ScanServer getScanServer(Long id) throws ScanServerServiceException {
        return scanServerService.getScanServer(id);
    }

    /**
     * Maps the recovery app type to the FLR app type and uses NONE when none is given.
     */
    private FlrConstants.APP_TYPE convertAppType(ApiConstants.RECOVERY_APP_TYPE appType) {
        return Objects.nonNull(appType) ? DtoHelperService
                .convertTo(FlrConstants.APP_TYPE.class, appType) : FlrConstants.APP_TYPE.NONE;
    }

    /**
     * True when a gathered request already targets this host, compared by exact string equality of
     * the IP address.
     */
    private boolean isExistingHost(List<TestAntivirusAvailableRequest> requests, String host) {
        return requests.stream().anyMatch(request -> request.getCreateAgentRequest().getIpAddress().equals(host));
    }

    /**
     * Copies the success flag, reason and agent session UUID; the request UUID is added by the
     * caller when needed.
     */
    private TestAntivirusAvailableResponseDto toDto(TestAntivirusAvailableResponse testAntivirusAvailable) {
        return new TestAntivirusAvailableResponseDto().setSuccess(testAntivirusAvailable.isSuccess()).setReason(testAntivirusAvailable.getReason())
                .setAgentSessionUuid(testAntivirusAvailable.getAgentSessionUuid());
    }

    private List<ScanServerShortDto> toDto(final List<ScanServer> list) {
        // Null and empty input both give an immutable empty list, so callers must not add to the
        // result.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<ScanServerShortDto> dtoList = new ArrayList<>(list.size());
            for (ScanServer scanServer : list) {
                ScanServerShortDto dto = new ScanServerShortDto().setId(scanServer.getId()).setName(scanServer.getName()).setHost(scanServer.getHost())
                        .setPlatform(DtoHelperService.convertTo(ApiConstants.PLATFORM.class, scanServer.getPlatform()));
                dtoList.add(dto);
            }
            return dtoList;
        }
    }

    /**
     * Builds the full DTO. The credential carries the ID, type and username, but its password is
     * always the placeholder that testAntivirusAvailable later recognises.
     */
    private ScanServerDto toDto(ScanServer scanServer) {
        CredentialDto credentialDto = new CredentialDto();
        credentialDto.setId(scanServer.getCredentialId()).setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, scanServer.getType()))
                .setUsername(scanServer.getUsername()).setPassword("$FAKE_PASSWORD$");
        return new ScanServerDto().setId(scanServer.getId()).setName(scanServer.getName())
                .setPlatform(DtoHelperService.convertTo(ApiConstants.PLATFORM.class, scanServer.getPlatform())).setHost(scanServer.getHost())
                .setCredential(credentialDto).setLoadFactor(scanServer.getLoadFactor());
    }
}
