/*
 * Inventory node for a SharePoint site, linking site, web and drive identifiers, a size and a
 * top-level site reference, with optional extended info held separately.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SharePointNodeDto extends InventoryNodeImpl {

    /**
     * Not set by the nine-argument constructor, so it stays null until
     * setSharePointExtendedNodeInfo is called.
     */
    private SharePointExtendedNodeInfo sharePointExtendedNodeInfo;

    private Set<String> lids;

    private String discoveryItemVid;

    private String guid;

    private String siteId;

    private String siteUrl;

    private String webId;

    private String driveId;

    private Long size;

    private String topLevelSiteVid;

    public SharePointNodeDto() {
    }

    /**
     * Seven of the nine parameters are Strings, so argument order matters and a swap compiles
     * silently.
     */
    public SharePointNodeDto(Set<String> lids, String discoveryItemVid, String guid, String siteId, String siteUrl, String webId, String driveId, Long size, String topLevelSiteVid) {
        this.lids = lids;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.siteId = siteId;
        this.siteUrl = siteUrl;
        this.webId = webId;
        this.driveId = driveId;
        this.size = size;
        this.topLevelSiteVid = topLevelSiteVid;
    }
}
