/*
 * Holds the attributes of a directory object as name and value pairs. The list may be null or
 * empty, and nothing here stops two entries from having the same name.
 */
package com.company.product.api.plugin.features.olr.msad.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The attributes of an Active Directory object.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ItemExtendedInfo implements ApplicationItemExtendedInfo {

    private List<Property> properties;
}
