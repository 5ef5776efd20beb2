/*
 * Mutable response holding localization keys and values; both lists stay null until their chained
 * setters are called.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetLocalizationFilesContentsResponse {
    /** example: ["key1"] */
    private List<String> keys;
    /** example: ["value 1"] */
    private List<String> values;

}
