/*
 * Declares the calls for recovery through an agent on a target machine. createAgentSession opens
 * an agent session and closeAgentSession closes it. A virtual mount session is created either from
 * a vid or under an existing session UUID with a CreateRequestDto, and is then prolonged or closed
 * by its UUID. Listing, search, recovery and operation polling all name the session by its UUID.
 * Every call declares RtsItemRecoveryException.
 */
package com.company.product.api.services.recovery;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.recovery.call.CreateAgentRequest;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.FileRecoveryRequest;
import com.company.product.api.services.recovery.call.FileSystemRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.AgentSessionStateDto;
import com.company.product.api.services.recovery.dto.CreateAgentResultDto;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.SessionInfoDto;

import java.util.List;

/**
 * Remoting API of the RtsItemRecoveryManagement action; RtsItemRecoveryFacade implements it.
 */
public interface RtsItemRecoveryManagement {

    List<SessionInfoDto> listSessions() throws RtsItemRecoveryException;

    CreateAgentResultDto createAgentSession(CreateAgentRequest request) throws RtsItemRecoveryException;

    FlrCreateResultDto createHostVirtualMountSession(String vid) throws RtsItemRecoveryException;

    void prolongVirtualMountSession(String sessionUuid) throws RtsItemRecoveryException;

    /**
     * Takes force and isAsync as plain booleans, so callers must pass each one;
     * closeVirtualMountSession takes only force.
     */
    void closeAgentSession(String sessionUuid, boolean force, boolean isAsync) throws RtsItemRecoveryException;

    AgentSessionStateDto getAgentState(String sessionUuid) throws RtsItemRecoveryException;

    /**
     * Unlike createHostVirtualMountSession, which takes only a vid, this takes an existing session
     * UUID plus a CreateRequestDto.
     */
    FlrCreateResultDto createVirtualMountSession(String sessionUuid, CreateRequestDto request) throws RtsItemRecoveryException;

    void closeVirtualMountSession(String sessionUuid, boolean force) throws RtsItemRecoveryException;

    AgentSessionStateDto getState(String sessionUuid) throws RtsItemRecoveryException;

    /**
     * list, ordinaryList, treeList and listFileSystem share one parameter list and one result
     * type, so a caller can switch among them without changing arguments. start and limit may be
     * null.
     */
    FlrListDto<RecoverableItemDto> list(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> ordinaryList(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> treeList(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> listFileSystem(String sessionUuid, String path, ApiConstants.RECOVERY_LIST_FILTER listFilter, ApiConstants.RECOVERY_LIST_MODE listMode, Integer start, Integer limit) throws RtsItemRecoveryException;

    String search(SearchRequest request) throws RtsItemRecoveryException;

    /**
     * Takes a savepoint id, while detectSourceVmData and detectSourceVmIpAddress take a vid.
     */
    FlrExtendedInfoDto detectSourceVm(Long savepointId) throws RtsItemRecoveryException;

    FlrExtendedInfoDto detectSourceVmData(String vid) throws RtsItemRecoveryException;

    String detectSourceVmIpAddress(String vid) throws RtsItemRecoveryException;

    void remove(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws RtsItemRecoveryException;

    String recover(FileRecoveryRequest request) throws RtsItemRecoveryException;

    List<String> convertOsPathToPartitionPath(String sessionUuid, FileSystemRequest fsRequest) throws RtsItemRecoveryException;

    /**
     * spId is a boxed Long, but the result is a primitive boolean, so the answer is always true or
     * false, never null.
     */
    boolean isNasTransporterOnboardRepository(Long spId) throws RtsItemRecoveryException;
}
