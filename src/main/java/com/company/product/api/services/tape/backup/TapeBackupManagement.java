/*
 * Declares the remote reads over backup objects held on tape: a filtered page of objects, the
 * savepoints of one object, the parent savepoints of one savepoint, and a single object by id.
 */
package com.company.product.api.services.tape.backup;

import com.company.product.api.services.tape.backup.dto.ListSavepointRequest;
import com.company.product.api.services.tape.backup.dto.TapeBackupObjectDto;
import com.company.product.api.services.tape.backup.dto.TapeParentSavepointDto;
import com.company.product.api.services.tape.backup.dto.TapeSavepointDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the TapeBackupManagement action; TapeBackupFacade implements it.
 */
public interface TapeBackupManagement {

    ListResponse<TapeBackupObjectDto> getBackupObjects(ListRequest listRequest) throws TapeBackupManagementException;

    /**
     * Takes its own request type, which carries the object's vid beside the filter, rather than
     * the generic ListRequest.
     */
    ListResponse<TapeSavepointDto> getSavepoints(ListSavepointRequest listRequest) throws TapeBackupManagementException;

    ListResponse<TapeParentSavepointDto> getParentSavepoints(Long spId) throws TapeBackupManagementException;

    /**
     * Takes a primitive long, so null cannot be passed, unlike the Long id of getParentSavepoints.
     */
    TapeBackupObjectDto getBackupObject(long tapeBackupId) throws TapeBackupManagementException;
}
