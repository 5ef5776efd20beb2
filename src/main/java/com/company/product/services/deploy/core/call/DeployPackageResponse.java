/*
 * Built once through the constructor in field order: result, exitCode, key, fingerprint.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How an install ended, with the installer's exit code and the key and fingerprint of the
 * installed service.
 */
@Getter
@AllArgsConstructor
public class DeployPackageResponse {

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST,
        FAILURE
    }

    private RESULT result;
    private Integer exitCode;
    private byte[] key;
    private String fingerprint;

    /**
     * Exact opposite of isFailed, keyed only on FAILURE, so ALREADY_EXIST counts as success and so
     * does a null result.
     */
    public boolean isSuccess() {
        return result != RESULT.FAILURE;
    }

    public boolean isFailed() {
        return result == RESULT.FAILURE;
    }
}
