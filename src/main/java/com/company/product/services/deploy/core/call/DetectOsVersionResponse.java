/*
 * Set once through the constructor in order exitCode, osName, osVersion.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The operating system of a host; exit code 0 when it could be read.
 */
@Getter
@AllArgsConstructor
public class DetectOsVersionResponse {

    private Integer exitCode;
    private String osName;
    private String osVersion;

    public boolean isOk() {
        // The null test comes first, so unboxing never meets null, and a missing exit code counts
        // as not ok.
        return exitCode != null && exitCode == 0;
    }
}
