/*
 * Declares the NAS item recovery API: callers create a session first and then address it by its
 * UUID. Operation status and list results are looked up by that UUID together with an operation
 * id. Search returns a String, while forward, download and recover take request objects. Failures
 * surface as ItemRecoveryManagementException; list can also throw RtsItemRecoveryException, and
 * recover can throw RtsItemRecoveryServiceException.
 */
package com.company.product.services.rts.nas.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.NasRecoveryRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;

import java.io.File;

/**
 * Item recovery from NAS share backups: sessions, listing, search, download, forward and recovery.
 */
public interface NasService {

    FlrCreateResultDto createSession(CreateRequestDto createRequestDto) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    /**
     * Both the session UUID and the operation id are needed, so an operation id is only looked up
     * within its own session.
     */
    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * start and limit are boxed Integers, so null can be passed for either.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter,
            ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit)
            throws ItemRecoveryManagementException, RtsItemRecoveryException;

    String search(SearchRequest searchRequest) throws ItemRecoveryManagementException;

    void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    void forward(ForwardRequest request) throws ItemRecoveryManagementException;

    /**
     * @return the file the items were downloaded to
     */
    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;

    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;

    void recover(NasRecoveryRequest nasRecoveryRequest) throws ItemRecoveryManagementException, RtsItemRecoveryServiceException;
}
