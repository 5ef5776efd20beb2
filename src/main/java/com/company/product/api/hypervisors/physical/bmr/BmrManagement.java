/*
 * Contract for bare metal recovery: building a recovery session from a RecoveryInfoDto, running
 * and polling it, stopping or removing it by session string, and preparing bootable media after
 * checking the connection and target path.
 */
package com.company.product.api.hypervisors.physical.bmr;

import com.company.product.api.hypervisors.physical.bmr.dto.CheckConnectionResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CheckPathResponseDto;
import com.company.product.api.hypervisors.physical.bmr.dto.CreateBootableMediaRequestDto;
import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryInfoDto;
import com.company.product.api.hypervisors.physical.bmr.dto.RecoveryStatusDto;
import com.company.product.api.services.activity.dto.ActivityDetailDto;

import java.io.File;

/**
 * Remoting API of the BmrManagement action; BmrManagementFacade implements it.
 */
public interface BmrManagement {

    /**
     * Returns a String, while the session calls below take their session as a String sessionUuid.
     */
    String createRecoverySession(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException;

    String checkAndCreateRecoverySession(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException;

    void recover(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException;

    RecoveryStatusDto getRecoveryStatus(RecoveryInfoDto recoveryInfoDto) throws BmrManagementException;

    /**
     * stop and removeRecoverySession declare no checked exception, so their failures can surface
     * only as unchecked ones.
     */
    void stop(String sessionUuid);

    void removeRecoverySession(String sessionUuid);

    /**
     * An outcome can come back as RESULT OK or FAILED in the response, or as any thrown Exception,
     * so callers handle both.
     */
    CheckConnectionResponseDto checkConnection(CreateBootableMediaRequestDto createBootableMediaRequestDto) throws Exception;

    /**
     * Hands back a java.io.File rather than bytes.
     */
    File getIso(String sessionUuid) throws BmrManagementException;

    CheckPathResponseDto checkPath(CreateBootableMediaRequestDto createBootableMediaRequestDto) throws Exception;

    void createBootableMedia(CreateBootableMediaRequestDto createBootableMediaRequestDto) throws Exception;

    ActivityDetailDto getBmrActivityBySessionUuid(String sessionUuid) throws Exception;
}
