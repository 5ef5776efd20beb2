/*
 * Declares the file-level recovery operations a session-based service must offer: creating a
 * session, reading its state and operation status, listing and searching items, removing,
 * forwarding, downloading and recovering, and closing the session. Methods that act on an existing
 * session take its UUID string, while createSession, search, forward, download and recover take
 * request objects instead. Every method may throw ItemRecoveryManagementException, and the
 * interface also extends TenantLifecycleAware, so implementations must satisfy both contracts.
 */
package com.company.product.services.rts.filelevel.core.service;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.RtsItemRecoveryException;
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
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;

public interface FileLevelService extends TenantLifecycleAware {

    FlrCreateResultDto createSession(CreateRequestDto recoveryRequest) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * The facade supplies its operationId argument as uuid here, so this call pairs a session with
     * the listing result of one of its operations.
     */
    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String uuid) throws ItemRecoveryManagementException;

    /**
     * start and limit are boxed Integers, so null can reach implementations; this method and
     * recover are the only ones that declare a second checked exception.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String relativePath, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit)
            throws ItemRecoveryManagementException, RtsItemRecoveryException;

    String search(SearchRequest searchRequest) throws ItemRecoveryManagementException;

    void remove(String sessionUuid, String operationUuid) throws ItemRecoveryManagementException;

    void forward(ForwardRequest forwardRequest) throws ItemRecoveryManagementException;

    void download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;

    void recover(FileLevelRecoveryRequest actionRequest) throws ItemRecoveryManagementException, RtsItemRecoveryServiceException;

    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;
}
