/*
 * Site collection item model that covers nine kinds through TYPE. fields maps field names to
 * values and stays null until set. attachments is only a flag and holds no attachment data. size
 * reads 0 when unset.
 */
package com.company.product.api.plugin.features.olr.sharepoint;

import com.company.product.api.plugin.features.olr.model.ApplicationItem;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * An item of a SharePoint site collection: a site, a document library, a list or a list item,
 * with the item's field values.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class SharePointItem implements ApplicationItem {

    private String identifier;
    private String name;
    private long size;
    private TYPE type;
    private Map<String, String> fields;
    private boolean attachments;

    public enum TYPE {SITE, GROUP_SITE, PERSONAL_SITE, SUBSITE, DOCUMENT_LIBRARY, LIST, LIST_ITEM, FOLDER, FILE}
}
