/*
 * Carries a template vid, an HvType and a nullable Boolean enable flag. Its setters return this so
 * calls chain.
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class AlertTemplateStateRequest {

    private String vid;
    private CommonConstants.HvType hvType;
    private Boolean enable;
}
