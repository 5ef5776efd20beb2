/*
 * Chained setters return this, so a request is built in one expression; keys and values pair by
 * index, and nothing here checks that their lengths match.
 */
package com.company.product.api.services.util.expert.localization.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * New keys and values for a file of a localization module, in the same order.
 */
@Data
@Accessors(chain = true)
public class SetLocalizationFileContentRequest {

    private String identifier;

    private String path;

    private List<String> keys;

    private List<String> values;
}
