package com.company.product.libs.office365.services.graph.model.response;

import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The root sites of a tenant, and one SharePoint Online client per SharePoint host name (for
 * example contoso.sharepoint.com and contoso-my.sharepoint.com) to read their members with.
 */
@Getter
@AllArgsConstructor
public class GetSharePointsResponse {

    private final List<Site> rootSites;
    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;
}
