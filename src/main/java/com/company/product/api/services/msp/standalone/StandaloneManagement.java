/*
 * Declares the operations a standalone instance exposes for its MSP link: connecting, saving and
 * reading MSP details, updating contact info, taking notifications, removing the MSP and adding or
 * dropping the connection. Every call declares MspManagementException, so each failure reaches the
 * caller as that checked type.
 */
package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;

/**
 * Remoting API of the StandaloneManagement action; StandaloneFacade implements it.
 */
public interface StandaloneManagement {

    MspConnectResponse connect(MspConnectRequest request) throws MspManagementException;

    /**
     * Same argument and result type as connect; the response's certificateDto field is where a
     * certificate can come back.
     */
    MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException;

    MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException;

    void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException;

    void notifySslCertificateChange() throws MspManagementException;

    void notifyTenantDisabled() throws MspManagementException;

    /**
     * Takes the port as a primitive int, so a caller must always pass a value.
     */
    void notifyMspRestartListening(int port) throws MspManagementException;

    void notifyUserCredentialChange() throws MspManagementException;

    void removeMSP() throws MspManagementException;

    /**
     * Returns an MspInfoDto, which carries no password.
     */
    MspInfoDto getMspInfo() throws MspManagementException;

    MspConnectResponse addConnection() throws MspManagementException;

    void disconnect() throws MspManagementException;
}
