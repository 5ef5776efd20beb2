package com.company.product.services.util.expert.localization.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Chained setters return this, so a request can be built and filled in one expression.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateLocalizationModuleRequest {
    /** example: en */
    private String locale;
    /** example: English */
    private String displayName;
    /** example: Custom */
    private String name;
    /** example: Nice description */
    private String description;
    private String copyright;
}
