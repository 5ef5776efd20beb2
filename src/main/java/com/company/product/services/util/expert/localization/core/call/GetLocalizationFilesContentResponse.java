/*
 * Immutable response pairing localization keys with values; both lists are set only through the
 * constructor.
 */
package com.company.product.services.util.expert.localization.core.call;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetLocalizationFilesContentResponse {

    private List<String> keys;

    private List<String> values;

}
