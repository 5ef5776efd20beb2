/*
 * Result of a bootable media connection check: an OK or FAILED result with a message.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckConnectionResponseDto {

    public enum RESULT {
        FAILED,
        OK
    }

    /**
     * Null until set, which is distinct from FAILED.
     */
    private CheckConnectionResponseDto.RESULT checkConnectionResult;

    private String message;
}
