/*
 * Declares the remote calls of a Microsoft 365 recovery session: open it with createSession,
 * browse and search its items, then forward, download or recover them, and end it with
 * closeSession. Unlike the file level interface, forward returns a String, download returns a
 * File, and listSessions returns SessionInfoDto entries. Extended information about one path is
 * read in two steps: getExtendedInfo returns a String, and getExtendedInfoResult takes an
 * operation id with the session uuid. Every call fails with an Office365RecoveryException.
 */
package com.company.product.api.services.recovery.office365;

import com.company.product.api.constants.ApiConstants;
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
import com.company.product.api.services.recovery.office365.call.Office365RecoveryRequest;

import java.io.File;
import java.util.List;

/**
 * Remoting API of the Office365RecoveryManagement action; Office365RecoveryFacade implements it.
 */
public interface Office365RecoveryManagement {

    List<SessionInfoDto> listSessions() throws Office365RecoveryException;

    FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws Office365RecoveryException;

    FlrSessionStateDto getState(String sessionUuid) throws Office365RecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws Office365RecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws Office365RecoveryException;

    /**
     * As in the file level interface, start and limit are boxed Integers and may be passed as
     * null.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws Office365RecoveryException;

    String getExtendedInfo(String sessionUuid, String path) throws Office365RecoveryException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws Office365RecoveryException;

    String search(SearchRequest searchRequest) throws Office365RecoveryException;

    void remove(String sessionUuid, String operationId) throws Office365RecoveryException;

    String forward(ForwardRequest forwardRequest) throws Office365RecoveryException;

    /**
     * Hands the result back as a File, whereas the file level download returns nothing.
     */
    File download(DownloadRequest downloadRequest) throws Office365RecoveryException;

    /**
     * Takes the Microsoft 365 request type rather than a FileLevelRecoveryRequest. Its own fields
     * add the items, the overwrite choice and an optional target mailbox and location.
     */
    void recover(Office365RecoveryRequest office365RecoveryRequest) throws Office365RecoveryException;

    void closeSession(String sessionUuid, boolean force) throws Office365RecoveryException;

    String getOffice365DiVidByGuid(String guid, ApiConstants.RECOVERY_APP_TYPE appType) throws Office365RecoveryException;
}
