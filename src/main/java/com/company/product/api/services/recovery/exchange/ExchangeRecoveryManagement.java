/*
 * Lists the remote Exchange recovery calls, keyed by a session id, sid. They start a recovery,
 * list the folders of a database, request an item's details and fetch them by operation id, poll
 * or remove an operation, download a file, and clear temporary data.
 */
package com.company.product.api.services.recovery.exchange;

import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;

import java.io.File;
import java.util.List;

/**
 * Remoting API of the ExchangeRecoveryManagement action; ExchangeRecoveryFacade implements it.
 */
public interface ExchangeRecoveryManagement {

    String recover(ExchangeRecoveryRequest request) throws ExchangeRecoveryException;

    /**
     * Declares no checked exception, unlike the other calls.
     */
    void clearTempRecoveringData(String sid);

    /**
     * The FolderDto here is the type imported from the mssql package.
     */
    List<FolderDto> list(String sid, String database) throws ExchangeRecoveryException;

    String getExtendedInfo(String sid, String path) throws ExchangeRecoveryException;

    OlrGetExtendedInfoResultDto getExtendedInfoResult(String sid, String operationId) throws ExchangeRecoveryException;

    OperationStatusDto getOperationStatus(String sid, String operationId) throws ExchangeRecoveryException;

    void remove(String sid, String operationId) throws ExchangeRecoveryException;

    /**
     * Throws ItemRecoveryManagementException rather than ExchangeRecoveryException, so callers
     * must catch both kinds.
     */
    File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException;
}
