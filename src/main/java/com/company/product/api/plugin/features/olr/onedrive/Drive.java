/*
 * Drive model with only identifier and name plus chained setters. Unlike DriveItem, it carries no
 * path.
 */
package com.company.product.api.plugin.features.olr.onedrive;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A OneDrive drive.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class Drive implements ApplicationItem {

    private String identifier;
    private String name;
}
