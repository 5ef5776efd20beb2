/*
 * Carries a file-level recovery request along with the session and activity data inherited from
 * RecoveryDto, and prints both in toString.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;

public class FileLevelRecoveryDto extends RecoveryDto{

    private FileLevelRecoveryRequest fileLevelRecoveryRequest;


    public FileLevelRecoveryRequest getFileLevelRecoveryRequest() {
        return fileLevelRecoveryRequest;
    }

    /**
     * Returns this typed as FileLevelRecoveryDto, so in a chain call it before the inherited
     * setters, which return RecoveryDto and hide this method.
     */
    public FileLevelRecoveryDto setFileLevelRecoveryRequest(FileLevelRecoveryRequest fileLevelRecoveryRequest) {
        this.fileLevelRecoveryRequest = fileLevelRecoveryRequest;
        return this;
    }

    @Override
    public String toString() {
        return "FileLevelRecoveryDto{" +
                "\nsessionRequestDto=" + getSessionRequest() +
                ",\n fileLevelRecoveryRequest=" + fileLevelRecoveryRequest.toString() +
                '}';
    }
}
