/*
 * Reports an install's progress as one of four states plus a free-text failure reason; both are
 * null until set.
 */
package com.company.product.api.services.sslcertificate.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * State of an SSL certificate installation.
 */
@Data
@Accessors(chain = true)
public class InstallStateDto {

    public enum STATE {
        ABSENT,
        RUNNING,
        FAILED,
        SUCCEEDED
    }

    private STATE state;

    private String failureReason;
}
