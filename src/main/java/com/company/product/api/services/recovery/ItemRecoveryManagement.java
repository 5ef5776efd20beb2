/*
 * Declares the item recovery session calls. createFlrSession and createOlrSession both take a
 * CreateRequestDto and return an FlrCreateResultDto. The other calls name the session by its
 * String UUID, either as a parameter or inside a request object. Operations are tracked by an id,
 * which getOperationStatus, getListResult, getExtendedInfoResult and remove take along with the
 * session UUID. Items leave a session through download as a File, through forward, or through
 * export to a CIFS or NFS share.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.call.CheckPathsRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.FileExportRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;

import java.io.File;
import java.util.List;

/**
 * Remoting API of the ItemRecoveryManagement action; ItemRecoveryFacade implements it.
 */
public interface ItemRecoveryManagement {

    List<SessionInfoDto> listSessions() throws ItemRecoveryManagementException;

    FlrCreateResultDto createFlrSession(CreateRequestDto request) throws ItemRecoveryManagementException;

    FlrCreateResultDto createOlrSession(CreateRequestDto request) throws ItemRecoveryManagementException;

    FlrSessionStateDto getState(String sessionUuid) throws ItemRecoveryManagementException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    /**
     * start and limit are boxed Integers, so null can be passed. The filter and mode are
     * ApiConstants enums.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws ItemRecoveryManagementException;

    String getExtendedInfo(String sessionUuid, String path) throws ItemRecoveryManagementException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String search(SearchRequest request) throws ItemRecoveryManagementException;

    void remove(String sessionUuid, String operationId) throws ItemRecoveryManagementException;

    String forward(ForwardRequest request) throws ItemRecoveryManagementException;

    File download(DownloadRequest request) throws ItemRecoveryManagementException;

    String checkPaths(CheckPathsRequest request) throws ItemRecoveryManagementException;

    void closeSession(String sessionUuid, boolean force) throws ItemRecoveryManagementException;

    /**
     * Takes the session UUID and a FileSystemRequest of drive-UUID and path pairs, and returns a
     * list of Strings.
     */
    List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws ItemRecoveryManagementException;

    /**
     * Both export calls take the same FileExportRequest, so the share type is chosen by which
     * method is called, not by a field.
     */
    void exportToCifsShare(FileExportRequest request) throws ItemRecoveryManagementException;

    void exportToNfsShare(FileExportRequest request) throws ItemRecoveryManagementException;
}
