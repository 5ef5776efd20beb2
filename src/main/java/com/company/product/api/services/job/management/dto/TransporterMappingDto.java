/*
 * Records which transporter serves a source or target item, as chosen by KIND. It also records how
 * it is replaced, through the replacement mode and the replacement transporter's vid. The id is
 * boxed and may be null.
 */
package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The transporter that serves a source or target item, and the one that replaces it.
 */
@Data
@Accessors(chain = true)
public class TransporterMappingDto {

    private Long id;
    private KIND kind;
    private String sourceVid;
    private String transporterVid;
    private ApiConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode;
    private String replacementTransporterVid;

    public enum KIND {
        SOURCE,
        TARGET
    }
}
