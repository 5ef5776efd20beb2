/*
 * Declares the Office 365 item recovery service. It covers opening a session from a backup and
 * checking its state, and listing, searching and fetching extended info for recoverable items. It
 * also covers removing, forwarding and downloading items, running a recovery, closing sessions and
 * mapping an item GUID to its id. Extending TenantLifecycleAware ties implementations to tenant
 * lifecycle handling. Every method except listSessions declares ItemRecoveryManagementException.
 */
package com.company.product.services.rts.office365.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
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
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.rts.util.SessionInfo;

import java.io.File;
import java.util.List;

public interface Office365Service extends TenantLifecycleAware {

    FlrCreateResultDto createSession(CreateRequestDto createRequest) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    /**
     * Operations are addressed by a session UUID together with an operation UUID.
     */
    OperationStatusDto getOperationStatus(String sessionUuid, String operationUuid) throws ItemRecoveryManagementException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationUuid) throws ItemRecoveryManagementException;

    /**
     * Offset and limit are boxed Integers, so callers may pass null. How null is treated is left
     * to the implementation.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String parentVid, ApiConstants.RECOVERY_LIST_FILTER filter, ApiConstants.RECOVERY_LIST_MODE mode, Integer offset, Integer limit) throws ItemRecoveryManagementException;

    /**
     * Returns a String, while its result is read separately through getExtendedInfoResult with the
     * session and operation UUIDs.
     */
    String getExtendedInfo(String sessionUuid, String itemVid) throws ItemRecoveryManagementException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationUuid) throws ItemRecoveryManagementException;

    String search(SearchRequest searchRequest) throws ItemRecoveryManagementException;

    void remove(String sessionUuid, String itemVid) throws ItemRecoveryManagementException;

    String forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException;

    /**
     * Returns a java.io.File instead of a stream, so the caller receives a file on disk.
     */
    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;

    /**
     * Returns nothing, so a failed start is reported only as ItemRecoveryManagementException.
     */
    void recover(Office365RecoveryRequest recoveryRequest) throws ItemRecoveryManagementException;

    /**
     * The isClean flag is passed through with the session UUID when a session is closed.
     */
    void closeSession(String sessionUuid, boolean isClean) throws ItemRecoveryManagementException;

    /**
     * Unlike every other method, declares no checked exception.
     */
    List<SessionInfo> listSessions();

    /**
     * The application type narrows which kind of Office 365 item the GUID is looked up as.
     */
    String getOffice365DiVidByGuid(String guid, ApiConstants.RECOVERY_APP_TYPE applicationType) throws ItemRecoveryManagementException;

}
