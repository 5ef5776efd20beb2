/*
 * Declares the disk mount session calls. createSession opens a session from a CreateRequestDto.
 * The other calls name the session by its String UUID to read its state, poll an operation by id,
 * fetch the prepared disks or close the session.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.SessionStateDto;

/**
 * Remoting API of the DiskMountRecoveryManagement action; DiskMountRecoveryFacade implements it.
 */
public interface DiskMountRecoveryManagement {

    OpenSessionResultDto createSession(CreateRequestDto request) throws RtsItemRecoveryException;

    void closeSession(String sessionUuid) throws RtsItemRecoveryException;

    /**
     * Declares no checked exception, unlike the rest. It names its two sessions inside
     * MountDisksRequestDto rather than as parameters.
     */
    void mountDisks(MountDisksRequestDto request);

    SessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    PrepareDisksResponse getPrepareDiskResult (String sessionUuid, String operationId) throws RtsItemRecoveryException;
}
