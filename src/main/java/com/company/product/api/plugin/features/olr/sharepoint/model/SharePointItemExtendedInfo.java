/*
 * Detail view that reuses SharePointItem.TYPE, so both models share one set of kinds. It adds a
 * path and calls its key id instead of identifier. Nothing links the two objects except matching
 * values.
 */
package com.company.product.api.plugin.features.olr.sharepoint.model;

import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The details of a SharePoint item.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SharePointItemExtendedInfo implements ApplicationItemExtendedInfo {

    private String id;
    private String name;
    private String path;
    private long size;
    private Map<String, String> fields;
    private SharePointItem.TYPE type;
    private boolean attachments;
}
