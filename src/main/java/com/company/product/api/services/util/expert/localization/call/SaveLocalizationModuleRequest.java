/*
 * Input of saveLocalizationModule, which returns a String. All six fields are Strings that stay
 * null unless set.
 */
package com.company.product.api.services.util.expert.localization.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A localization module to create, or to update when it has an identifier.
 */
@Data
@Accessors(chain = true)
public class SaveLocalizationModuleRequest {

    private String identifier;

    private String displayName;

    private String name;

    private String description;

    private String locale;

    private String copyright;
}
