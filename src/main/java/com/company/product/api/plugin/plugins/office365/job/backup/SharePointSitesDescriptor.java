/*
 * Pairs a top-level site id with a per-site Boolean map. The constructor is the only way to set
 * them, because Lombok generates getters here but no setters.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * The SharePoint sites a backup takes: the top-level site, and whether each site is backed up.
 */
@Getter
@ToString
public class SharePointSitesDescriptor {

    private String topLevelSiteId;
    /**
     * The map is stored as passed, not copied, so the caller's later changes show through. A site
     * missing from it gives null from get, not false.
     */
    private Map<String, Boolean> siteMappings;

    public SharePointSitesDescriptor(String topLevelSiteId, Map<String, Boolean> siteMappings) {
        this.topLevelSiteId = topLevelSiteId;
        this.siteMappings = siteMappings;
    }
}
