/*
 * Carries the state for discovering one SharePoint site: the Graph Site, its type group and
 * discovery item, the Graph service, a map of SharePointOnlineService instances keyed by string, a
 * top-level and a parent site as SharePoint model objects, licence-counting users, a mailbox-type
 * map, a timestamp, an optimise flag and an owner type. Compared with
 * DiscoverRootSharePointRequest it has no StopListener or GetSharePointsResponse but adds the
 * service map and the two related sites. Every field is final and set only in the constructor.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineService;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DiscoverSharePointRequest {

    private final Site site;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final ExchangeGraphService exchangeGraphService;
    /**
     * Key is a String, value a SharePointOnlineService; the map is stored by reference, so a
     * service looked up through the getter comes from the caller's own instance.
     */
    private final Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap;
    /**
     * topLevelSite and parentSite use the product's SharePoint model type, not the Graph Site type
     * used for site.
     */
    private final SharePoint topLevelSite;
    private final SharePoint parentSite;
    /**
     * List and map below are kept as the caller's references, so edits made after construction are
     * visible through the getters.
     */
    private final List<String> allLicenceCountingUsers;
    private final Map<String, String> mailboxTypeMap;
    private final DateTime timestamp;
    private final boolean optimizeDiscoveryTime;
    private final Office365Constants.OWNER_TYPE ownerType;

    /**
     * Argument order differs from the root request: here the Site comes first and ownerType last.
     * Neighbouring arguments of the same type, such as topLevelSite and parentSite, compile even
     * if swapped, so callers must keep the order.
     */
    public DiscoverSharePointRequest(Site site, Office365TypeGroup typeGroup, Office365DiscoveryItem di, ExchangeGraphService exchangeGraphService,
                                     Map<String, SharePointOnlineService> domainSharePointOnlineServiceMap, SharePoint topLevelSite, SharePoint parentSite,
                                     List<String> allLicenceCountingUsers, Map<String, String> mailboxTypeMap, DateTime timestamp, boolean optimizeDiscoveryTime,
                                     Office365Constants.OWNER_TYPE ownerType) {
        this.site = site;
        this.typeGroup = typeGroup;
        this.di = di;
        this.exchangeGraphService = exchangeGraphService;
        this.domainSharePointOnlineServiceMap = domainSharePointOnlineServiceMap;
        this.topLevelSite = topLevelSite;
        this.parentSite = parentSite;
        this.allLicenceCountingUsers = allLicenceCountingUsers;
        this.mailboxTypeMap = mailboxTypeMap;
        this.timestamp = timestamp;
        this.optimizeDiscoveryTime = optimizeDiscoveryTime;
        this.ownerType = ownerType;
    }

    public Site getSite() {
        return site;
    }

    public Office365TypeGroup getTypeGroup() {
        return typeGroup;
    }

    public Office365DiscoveryItem getDi() {
        return di;
    }

    public ExchangeGraphService getExchangeGraphService() {
        return exchangeGraphService;
    }

    public Map<String, SharePointOnlineService> getDomainSharePointOnlineServiceMap() {
        return domainSharePointOnlineServiceMap;
    }

    public SharePoint getTopLevelSite() {
        return topLevelSite;
    }

    public SharePoint getParentSite() {
        return parentSite;
    }

    public List<String> getAllLicenceCountingUsers() {
        return allLicenceCountingUsers;
    }

    public Map<String, String> getMailboxTypeMap() {
        return mailboxTypeMap;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public boolean isOptimizeDiscoveryTime() {
        return optimizeDiscoveryTime;
    }

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }
}
