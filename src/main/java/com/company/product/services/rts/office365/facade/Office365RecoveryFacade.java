/*
 * Exposes Office 365 recovery operations as remote API methods, each requiring the run-recovery
 * permission and delegating to the injected Office365Service with its arguments unchanged. A
 * client opens a session with createSession and passes the session UUID to later calls such as
 * list, search, forward, download and recover, then ends it with closeSession. getOperationStatus,
 * getListResult, getExtendedInfoResult and remove take an operation id together with the session
 * UUID. Every method except listSessions turns any Throwable from the service into
 * Office365RecoveryException, so callers see one checked exception type.
 */
package com.company.product.services.rts.office365.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;
import com.company.product.api.services.recovery.office365.Office365RecoveryException;
import com.company.product.api.services.recovery.office365.Office365RecoveryManagement;
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.rts.office365.core.service.Office365Service;
import com.company.product.services.rts.util.SessionInfo;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(Office365RecoveryManagement.class)
public class Office365RecoveryFacade implements Office365RecoveryManagement {

    /**
     * This is the only collaborator, and every API method forwards its work to it.
     */
    @Autowired
    private Office365Service office365Service;

    /**
     * listSessions is the one method without the try/catch wrapper, so exceptions from the service
     * reach the caller unwrapped. Like createSession, it also requires the licensing property that
     * allows OLR recovery.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    @Licensed(
            property = LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR,
            value = true
    )
    public List<SessionInfoDto> listSessions() throws Office365RecoveryException {
        List<SessionInfo> sessionInfoList = office365Service.listSessions();

        // Each SessionInfo maps to exactly one SessionInfoDto in the same order, so an empty
        // service list gives an empty result.
        return sessionInfoList.stream()
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    @Licensed(
            property = LicensingConstants.PROPERTY.OFFICE365_RECOVERY_CAN_OLR,
            value = true
    )
    public FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws Office365RecoveryException {
        try {
            return office365Service.createSession(createRequestDto);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * getState is the only method whose remoting annotation sets disableBuffering.
     */
    @Override
    @RemotingApiMethod(disableBuffering = true)
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public FlrSessionStateDto getState(String sessionUuid) throws Office365RecoveryException {
        try {
            return office365Service.getState(sessionUuid);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * The operation id is paired with the session UUID and passed as given; this facade does not
     * check it.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public OperationStatusDto getOperationStatus(String sessionUuid,
                                                 String operationId) throws Office365RecoveryException {
        try {
            return office365Service.getOperationStatus(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid,
                                                        String operationId) throws Office365RecoveryException {
        try {
            return office365Service.getListResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public FlrListDto<RecoverableItemDto> list(
            String sessionUuid,
            @N String path,
            ApiConstants.RECOVERY_LIST_FILTER listFilter,
            ApiConstants.RECOVERY_LIST_MODE listMode,
            @N Integer start,
            @N Integer limit) throws Office365RecoveryException {
        // path, start and limit are forwarded without defaults or range checks, so paging rules
        // belong to the service.
        try {
            return office365Service.list(sessionUuid, path, listFilter, listMode, start, limit);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String getExtendedInfo(String sessionUuid, String path) throws Office365RecoveryException {
        try {
            return office365Service.getExtendedInfo(sessionUuid, path);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws Office365RecoveryException {
        try {
            return office365Service.getExtendedInfoResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String search(SearchRequest searchRequest) throws Office365RecoveryException {
        try {
            return office365Service.search(searchRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public void remove(String sessionUuid, String operationId) throws Office365RecoveryException {
        try {
            office365Service.remove(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String forward(ForwardRequest forwardRequest) throws Office365RecoveryException {
        try {
            return office365Service.forward(forwardRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * download returns a File rather than a DTO, and its remoting annotation sets
     * skipResponseWrite and killFile, which no other method here sets.
     */
    @Override
    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public File download(DownloadRequest downloadRequest) throws Office365RecoveryException {
        try {
            return office365Service.download(downloadRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public void recover(Office365RecoveryRequest office365RecoveryRequest) throws Office365RecoveryException {
        try {
            office365Service.recover(office365RecoveryRequest);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * The force flag is passed through unchanged, so how it changes closing is decided by the
     * service.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public void closeSession(String sessionUuid, boolean force) throws Office365RecoveryException {
        try {
            office365Service.closeSession(sessionUuid, force);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * Resolves a guid together with the recovery application type to a String returned by the
     * service.
     */
    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_OFFICE365_RECOVERY")
    public String getOffice365DiVidByGuid(String guid, ApiConstants.RECOVERY_APP_TYPE appType) throws Office365RecoveryException {
        try {
            return office365Service.getOffice365DiVidByGuid(guid, appType);
        } catch (Throwable t) {
            throw new Office365RecoveryException(t);
        }
    }

    /**
     * Converts the internal session type through DtoHelperService into SessionInfoDto.TYPE and
     * copies uuid, savepoint uuid and duration; the fifth constructor argument is always null.
     */
    private SessionInfoDto toDto(SessionInfo si) {
        return new SessionInfoDto(si.getUuid(),
                DtoHelperService.convertTo(SessionInfoDto.TYPE.class, si.getType()),
                si.getSavepointUuid(),
                si.getDurationSeconds(),
                null
        );
    }
}
