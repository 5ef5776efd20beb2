/*
 * Describes one transporter by host type, a primitive validity flag that defaults to false, and a
 * capability map whose absent keys read as null.
 */
package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TransporterInfoDto {

    private ApiConstants.TRANSPORTER_HOST_TYPE type;
    private boolean valid;
    private Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps;
}
