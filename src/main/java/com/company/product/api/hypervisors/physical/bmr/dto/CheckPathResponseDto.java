/*
 * Result of a bootable media target path check, shaped like the connection check response but with
 * its own RESULT enum.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CheckPathResponseDto {

    public enum RESULT {
        FAILED,
        OK
    }

    private CheckPathResponseDto.RESULT checkPathResult;

    private String message;
}
