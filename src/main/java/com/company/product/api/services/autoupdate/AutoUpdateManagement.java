/*
 * Declares the update controls: checking for an update, downloading and applying it, updating
 * remote transporters, stopping, scheduling, dismissing and reading the state. getState and
 * failToUpdate are the only methods that declare no checked exception, so callers can poll the
 * state without a try block.
 */
package com.company.product.api.services.autoupdate;

import com.company.product.api.services.autoupdate.dto.ApplyScheduleUpdateRequest;
import com.company.product.api.services.autoupdate.dto.AutoUpdateStateDto;
import com.company.product.api.services.autoupdate.dto.PreCheckAutoUpdateResponseDto;

/**
 * Remoting API of the AutoUpdateManagement action; AutoUpdateFacade implements it.
 */
public interface AutoUpdateManagement {

    void checkUpdate() throws AutoUpdateManagementException;

    void startFullAutoUpdate() throws AutoUpdateManagementException;

    void startDownload() throws AutoUpdateManagementException;

    void startUpdate() throws AutoUpdateManagementException;

    void startUpdateRemoteTransporters() throws AutoUpdateManagementException;

    void stopAll() throws AutoUpdateManagementException;

    void applyScheduleUpdate(ApplyScheduleUpdateRequest request) throws AutoUpdateManagementException;

    void dismissState() throws AutoUpdateManagementException;

    boolean checkOnlineSourceHandshake() throws AutoUpdateManagementException;

    boolean checkUpdateByServer() throws AutoUpdateManagementException;

    AutoUpdateStateDto getState();

    PreCheckAutoUpdateResponseDto preCheckAutoUpdate() throws AutoUpdateManagementException;

    void failToUpdate(String failureReason);
}
