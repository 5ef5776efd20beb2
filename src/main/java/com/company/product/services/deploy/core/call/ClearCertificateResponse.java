/*
 * Set once through the constructor, result first and then exitCode. The exit code is boxed and may
 * be null.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the certificate file was removed.
 */
@Getter
@AllArgsConstructor
public class ClearCertificateResponse {

    public enum RESULT {
        CLEARED,
        FAILURE
    }

    private RESULT result;
    private Integer exitCode;
}
