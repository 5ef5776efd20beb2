/*
 * Holds the user code and the device code returned when a device code sign-in starts.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GenerateDeviceCodeResponseDto {

    private String userCode;

    private String deviceCode;
}
