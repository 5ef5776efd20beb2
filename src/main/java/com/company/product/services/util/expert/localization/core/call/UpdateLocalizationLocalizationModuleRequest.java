package com.company.product.services.util.expert.localization.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Unlike the create request, this one also carries an identifier; setters chain for one-expression
 * building.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class UpdateLocalizationLocalizationModuleRequest {
    /** example: en */
    private String identifier;

    /** example: en */
    private String locale;

    /** example: English */
    private String displayName;

    /** example: Normal */
    private String name;

    /** example: normal */
    private String description;

    private String copyright;

}
