/*
 * Summary of one module, built with chained setters; ExpertLocalizationStateDto holds a list of
 * these.
 */
package com.company.product.api.services.util.expert.localization.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A localization module: its identity, version and what may be done with it.
 */
@Data
@Accessors(chain = true)
public class ExpertLocalizationModuleShortDto {

    private String identifier;

    private String locale;

    private String name;

    private String displayName;

    private String description;

    private String copyright;

    private String version;

    /**
     * The primitive flags default to false when never set.
     */
    private boolean canDelete;

    private boolean canEdit;

    private boolean builtin;

    private boolean defaultModule;

    /**
     * Boxed, so it stays null when unset rather than reading as 0.
     */
    private Integer order;

    private DateTime added;

    private DateTime updated;
}
