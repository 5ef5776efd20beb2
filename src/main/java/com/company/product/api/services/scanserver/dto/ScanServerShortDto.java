/*
 * Shares id, name, host and platform with ScanServerDto but leaves out the credential and load
 * factor; list returns this form.
 */
package com.company.product.api.services.scanserver.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A scan server in a list.
 */
@Data
@Accessors(chain = true)
public class ScanServerShortDto {

    private Long id;

    private String name;

    private String host;

    private ApiConstants.PLATFORM platform;
}
