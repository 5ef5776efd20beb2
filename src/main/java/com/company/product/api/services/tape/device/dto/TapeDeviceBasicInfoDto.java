/*
 * A minimal vid and name pair, the element type of listBasicInfoDevices.
 */
package com.company.product.api.services.tape.device.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tape device by its vid and name.
 */
@Data
@Accessors(chain = true)
public class TapeDeviceBasicInfoDto {

    private String vid;

    private String name;
}
