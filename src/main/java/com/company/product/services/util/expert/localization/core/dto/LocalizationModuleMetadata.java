/*
 * Holds the stored description of a localization module, written as JSON to its metadata file and
 * into exported bundles. Lombok generates the getters, chained setters and toString.
 */
package com.company.product.services.util.expert.localization.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What is stored of a localization module, as JSON in its metadata file and in its bundles.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LocalizationModuleMetadata {
    private String identifier;
    private String locale;
    private String displayName;
    private String name;
    private String description;
    private String copyright;
    /** The product version the module's files were last brought up to. */
    private String productVersion;
    /**
     * A new instance starts out editable, while builtin starts out false.
     */
    private boolean canEdit = true;
    private boolean builtin;
    private int order;
    private DateTime added;
    private DateTime updated;
}
