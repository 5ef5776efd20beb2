/*
 * prepareDownload takes the payload and a Windows flag and returns a String, download takes a file
 * path String and returns a File, and restart takes nothing. All three declare
 * ActiveDirectConnectException.
 */
package com.company.product.api.services.directconnect.active;

import com.company.product.api.services.directconnect.active.dto.ActiveDirectConnectPayloadRequestDto;

import java.io.File;

/**
 * Remoting API of the ActiveDirectConnectManagement action; ActiveDirectConnectFacade implements it.
 */
public interface ActiveDirectConnectManagement {

    String prepareDownload(ActiveDirectConnectPayloadRequestDto payload, boolean windowsOs) throws ActiveDirectConnectException;

    File download(String filePath) throws ActiveDirectConnectException;

    void restart() throws ActiveDirectConnectException;
}
