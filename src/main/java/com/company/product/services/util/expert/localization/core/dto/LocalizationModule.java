/*
 * Carries a localization module to the screens: the stored metadata fields plus flags for deleting
 * and editing, and whether it is built in or the default. Lombok generates the getters, setters
 * that return the object, and toString.
 */
package com.company.product.services.util.expert.localization.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A localization module as the screens list it: its metadata plus what may be done with it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class LocalizationModule {
    private String identifier;
    private String locale;
    private String displayName;
    private String name;
    private String description;
    private String copyright;
    private String version;
    private boolean canDelete;
    private boolean canEdit;
    private boolean builtin;
    private boolean defaultModule;
    private int order;
    private DateTime added;
    private DateTime updated;
}
