/*
 * Identifies a known tape device by its Long id and its vid, and its type enum tells which kind of
 * device it is.
 */
package com.company.product.api.services.tape.device.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A tape device: a library or a standalone drive.
 */
@Data
@Accessors(chain = true)
public class TapeDeviceDto {

    private Long id;

    private String vid;

    private String name;

    private ApiConstants.TAPE_DEVICE_TYPE type;
}
