/*
 * Declares the remote calls of a file level recovery session, from createSession to closeSession.
 * Every call between these two names its session by a sessionUuid or passes a request object.
 * Listing can be paged directly through list. Alternatively, a result can be read in steps:
 * getOperationStatus and getListResult take an operation id together with the session uuid, and
 * remove takes one too. Every call reports failure as a FileLevelRecoveryException.
 */
package com.company.product.api.services.recovery.filelevel;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;

/**
 * Remoting API of the FileLevelRecoveryManagement action; FileLevelRecoveryFacade implements it.
 */
public interface FileLevelRecoveryManagement {

    FlrCreateResultDto createSession(CreateRequestDto createRequest) throws FileLevelRecoveryException;

    FlrSessionStateDto getState(String sessionUuid) throws FileLevelRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws FileLevelRecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws FileLevelRecoveryException;

    /**
     * start and limit are boxed Integers, so a caller may pass null for either. The filter and
     * mode are enums from ApiConstants.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws FileLevelRecoveryException;

    String search(SearchRequest searchRequest) throws FileLevelRecoveryException;

    void remove(String sessionUuid, String operationUuid) throws FileLevelRecoveryException;

    void forward(ForwardRequest forwardRequest) throws FileLevelRecoveryException;

    void download(DownloadRequest downloadRequest) throws FileLevelRecoveryException;

    void recover(FileLevelRecoveryRequest fileLevelRecoveryRequest) throws FileLevelRecoveryException;

    /**
     * force is a primitive boolean, so the caller must always choose it.
     */
    void closeSession(String sessionUuid, boolean force) throws FileLevelRecoveryException;
}
