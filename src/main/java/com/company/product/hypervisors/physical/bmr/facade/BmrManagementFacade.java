/*
 * Exposes bare-metal recovery operations as remotely callable methods, each gated by the
 * PERMISSION_RUN_BMR authority. Each method turns request DTOs into core requests for
 * BareMetalRecoveryService and turns its results back into DTOs. A recovery runs as a session
 * keyed by a session UUID. recover first makes sure the session exists through
 * checkAndCreateRecoverySession, which calls createRecoverySession only when the service finds no
 * session, and then starts the restore. Status, stop and removal address the session by the same
 * UUID, connection and path checks share one credential-resolution rule, and activity details come
 * from ActivityBmrService.
 */
package com.company.product.hypervisors.physical.bmr.facade;

import com.company.product.api.hypervisors.physical.bmr.BmrManagement;
import com.company.product.api.hypervisors.physical.bmr.BmrManagementException;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.DiskMappingInfoDto;
import com.company.product.api.hypervisors.physical.bmr.dto.GetIsoRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryInfoDto;
import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryStatusDto;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.services.activity.dto.ActivityDetailDto;
import com.company.product.direct.server.controller.CallContext;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionResponse;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryStatus;
import com.company.product.hypervisors.physical.bmr.core.services.BareMetalRecoveryService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrService;
import com.company.product.services.activity.core.integration.bmr.service.ActivityBmrServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(BmrManagement.class)
public class BmrManagementFacade implements BmrManagement {

    @Autowired
    private BareMetalRecoveryService bareMetalRecoveryService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private ActivityBmrService activityBmrService;

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public String createRecoverySession(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException {
        try {
            // Maps source disk to target disk. A null list yields an empty map, and when two
            // entries share a source disk the later one wins, e.g. [(A,X),(A,Y)] gives {A=Y}.
            Map<String, String> diskMapping = new HashMap<>();
            if (recoveryInfoDto.getDiskMappingInfoDtos() != null) {
                for (DiskMappingInfoDto diskMappingInfoDto : recoveryInfoDto.getDiskMappingInfoDtos()) {
                    diskMapping.put(diskMappingInfoDto.getSourceDisk(), diskMappingInfoDto.getTargetDisk());
                }
            }

            CreateRecoverySessionResponse createRecoverySessionResponse = bareMetalRecoveryService.createRecoverySession(
                new CreateRecoverySessionRequest().setSessionUuid(recoveryInfoDto.getSessionUuid())
                    .setHost(recoveryInfoDto.getHost())
                    .setAddress(recoveryInfoDto.getIpAddress())
                    .setMasterPassword(recoveryInfoDto.getMasterPassword())
                    .setBackupObjectVid(recoveryInfoDto.getBackupObjectVid())
                    .setSavepointVid(recoveryInfoDto.getSavepointVid())
                    .setDiskMapping(diskMapping));

            // A null response from the service is passed through as null, which recover treats as
            // "no session" and so skips the restore.
            if (createRecoverySessionResponse == null) {
                return null;
            }

            // On failure the service's message is returned in the UUID's place, so the result is a
            // String in both cases.
            if (createRecoverySessionResponse.isFailed()) {
                return createRecoverySessionResponse.getMessage();
            }

            return createRecoverySessionResponse.getSessionUuid();
        } catch (Throwable t) {
            throw new BmrManagementException(t);
        }
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public String checkAndCreateRecoverySession(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException {
        try {
            // A null lookup result means no session exists for this UUID. Otherwise the caller's
            // UUID is returned unchanged without creating anything.
            if (bareMetalRecoveryService.checkRecoverySession(recoveryInfoDto.getSessionUuid()) == null) {
                return createRecoverySession(recoveryInfoDto);
            }

            return recoveryInfoDto.getSessionUuid();
        } catch (Throwable t) {
            throw new BmrManagementException(t);
        }
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void recover(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException {
        try {

            // A null result skips the restore without any error. Any non-null result, whether an
            // existing UUID, a new UUID or a failure message, lets it proceed.
            if (checkAndCreateRecoverySession(recoveryInfoDto) != null) {

                // Built by the same rules as in createRecoverySession: a null list gives an empty
                // map, and the last duplicate source wins.
                Map<String, String> diskMapping = new HashMap<>();
                if (recoveryInfoDto.getDiskMappingInfoDtos() != null) {
                    for (DiskMappingInfoDto diskMappingInfoDto : recoveryInfoDto.getDiskMappingInfoDtos()) {
                        diskMapping.put(diskMappingInfoDto.getSourceDisk(), diskMappingInfoDto.getTargetDisk());
                    }
                }

                // Uses the session UUID from the request, not the value returned by
                // checkAndCreateRecoverySession.
                StartRecoverRequest request = new StartRecoverRequest().setSessionUuid(recoveryInfoDto.getSessionUuid())
                    .setBackupObjectVid(recoveryInfoDto.getBackupObjectVid())
                    .setSavepointVid(recoveryInfoDto.getSavepointVid())
                    .setDisksMapping(diskMapping);
                bareMetalRecoveryService.recover(request);
            }
        } catch (Throwable t) {
            throw new BmrManagementException(t);
        }
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public RecoveryStatusDto getRecoveryStatus(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException {
        try {
            // The session lookup result is handed straight to RecoveryStatus, which supplies the
            // state, progress, description and title copied into the DTO.
            RecoveryInfo recoveryInfo = bareMetalRecoveryService.checkRecoverySession(recoveryInfoDto.getSessionUuid());
            RecoveryStatus recoveryStatus = new RecoveryStatus(recoveryInfo);
            // The state is sent as the enum constant's name.
            return new RecoveryStatusDto().setState(recoveryStatus.getState().name())
                .setProgress(recoveryStatus.getProgress())
                .setDescription(recoveryStatus.getDescription())
                .setTitle(recoveryStatus.getTitle());
        } catch (Throwable t) {
            throw new BmrManagementException(t);
        }
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void stop(String sessionUuid) {
        // Unlike the session methods above, stop and removeRecoverySession do not wrap failures,
        // so service exceptions reach the caller as thrown.
        bareMetalRecoveryService.stop(sessionUuid);
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void removeRecoverySession(String sessionUuid) {
        bareMetalRecoveryService.removeRecoverySession(sessionUuid);
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CheckConnectionResponseDto checkConnection(CreateBootableMediaRequestDto createBootableMediaRequestDto) throws Exception {
        // The credential is scoped to exactly one address, the request's IP address.
        List<String> ipAddresses = Collections.singletonList(createBootableMediaRequestDto.getIpAddress());
        Credential credential;
        // When a credential vid is given, the stored credential takes precedence over any username
        // and password in the request. The loaded object is cast to the credential model type.
        if (createBootableMediaRequestDto.getCredentialVid() != null) {
            com.company.product.services.credential.core.model.Credential cred =
                (com.company.product.services.credential.core.model.Credential) InventoryUtils.getExisting(gr,
                    createBootableMediaRequestDto.getCredentialVid());
            credential = new Credential(ipAddresses, cred.getUsername(), cred.getPassword());
        } else {
            credential = new Credential(ipAddresses, createBootableMediaRequestDto.getUsername(),
                createBootableMediaRequestDto.getPassword());
        }
        // The IP address is passed on its own as well as inside the credential.
        CheckConnectionResponseDto checkConnectionResponseDto = bareMetalRecoveryService.checkConnection(
            createBootableMediaRequestDto.getIpAddress(), credential);

        return checkConnectionResponseDto;
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true, skipResponseWrite = true, killFile = true, disableBuffering = true)
    public File getIso(String sessionUuid) throws BmrManagementException {
        try {
            CallMetadata callMetadata = CallContext.getCallMetadata();
            String callerAddress = callMetadata.getCallerAddress();
            // A loopback caller address is replaced with this machine's local IP, so the ISO
            // request never carries the loopback address.
            if (NetUtils.isLocalHost(callerAddress)) {
                callerAddress = NetUtils.getLocalIp().getIp();
            }
            // An empty session UUID is replaced with a random one, so every ISO request has a
            // session UUID.
            if (StringUtils.isEmpty(sessionUuid)) {
                sessionUuid = UUID.randomUUID().toString();
            }
            GetIsoRequestDto getIsoRequestDto = new GetIsoRequestDto(sessionUuid, callerAddress);
            return bareMetalRecoveryService.getIso(getIsoRequestDto);
        } catch (Exception ex) {
            throw new BmrManagementException(ex);
        }
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CheckPathResponseDto checkPath(CreateBootableMediaRequestDto createBootableMediaRequestDto) throws Exception {
        // Uses the same credential rule as checkConnection: a stored credential wins over an
        // inline username and password.
        List<String> ipAddresses = Collections.singletonList(createBootableMediaRequestDto.getIpAddress());
        Credential credential;
        if (createBootableMediaRequestDto.getCredentialVid() != null) {
            com.company.product.services.credential.core.model.Credential cred =
                (com.company.product.services.credential.core.model.Credential) InventoryUtils.getExisting(gr,
                    createBootableMediaRequestDto.getCredentialVid());
            credential = new Credential(ipAddresses, cred.getUsername(), cred.getPassword());
        } else {
            credential = new Credential(ipAddresses, createBootableMediaRequestDto.getUsername(),
                createBootableMediaRequestDto.getPassword());
        }
        return bareMetalRecoveryService.checkPath(credential,
            createBootableMediaRequestDto.getTargetPath());
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public void createBootableMedia(CreateBootableMediaRequestDto createBootableMediaRequestDto) throws Exception {
        // Failures propagate unwrapped, as the throws Exception clause allows.
        bareMetalRecoveryService.createBootableMedia(createBootableMediaRequestDto, false);
    }

    @Secured("PERMISSION_RUN_BMR")
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public ActivityDetailDto getBmrActivityBySessionUuid(String sessionUuid) throws Exception {
        try {
            return activityBmrService.getBySessionUuid(sessionUuid);
        } catch (ActivityBmrServiceException e) {
            throw new Exception();
        }
    }

}
