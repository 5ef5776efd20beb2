/*
 * Gathers what discovery of a root SharePoint site needs into one object: the root Site, a
 * GetSharePointsResponse, the ExchangeGraphService to call, licence-counting users, an owner type,
 * a mailbox-type map and a StopListener. Because it holds a live service and listener as well as
 * data, the code that consumes it can call Graph and check for a stop while working. All fields
 * are set only in the constructor.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.progress.StopListener;
import com.microsoft.graph.models.Site;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class DiscoverRootSharePointRequest {

    private final Office365DiscoveryItem di;
    private final Office365TypeGroup typeGroup;
    private final Site rootSite;
    /**
     * Result of a GetSharePoints call carried along with the request; this class only holds it.
     */
    private final GetSharePointsResponse getSharePointsResponse;
    private final ExchangeGraphService exchangeGraphService;
    private final DateTime timestamp;
    /**
     * Plain flag passed in by the caller; this class only carries it, and any effect is decided by
     * the code that reads it.
     */
    private final boolean optimizeDiscoveryTime;
    /**
     * Held by reference, so the list the caller passed and the one returned by the getter are the
     * same instance.
     */
    private final List<String> allLicenceCountingUsers;
    private final Office365Constants.OWNER_TYPE ownerType;
    /**
     * String-to-string map stored by reference and shared with every holder of the same instance.
     */
    private final Map<String, String> mailboxTypeMap;
    /**
     * The only field not declared final, but the class has no setter, so it keeps the
     * constructor's value.
     */
    private StopListener stopListener;

    /**
     * Eleven arguments in a fixed order; the List, the Map, the service and the listener are
     * stored as references, and none is null-checked.
     */
    public DiscoverRootSharePointRequest(Office365DiscoveryItem di, Office365TypeGroup typeGroup, Site rootSite, GetSharePointsResponse getSharePointsResponse,
                                         ExchangeGraphService exchangeGraphService, DateTime timestamp, boolean optimizeDiscoveryTime, List<String> allLicenceCountingUsers,
                                         Office365Constants.OWNER_TYPE ownerType, Map<String, String> mailboxTypeMap, StopListener stopListener) {
        this.di = di;
        this.typeGroup = typeGroup;
        this.rootSite = rootSite;
        this.getSharePointsResponse = getSharePointsResponse;
        this.exchangeGraphService = exchangeGraphService;
        this.timestamp = timestamp;
        this.optimizeDiscoveryTime = optimizeDiscoveryTime;
        this.allLicenceCountingUsers = allLicenceCountingUsers;
        this.ownerType = ownerType;
        this.mailboxTypeMap = mailboxTypeMap;
        this.stopListener = stopListener;
    }

    public Office365DiscoveryItem getDi() {
        return di;
    }

    public Office365TypeGroup getTypeGroup() {
        return typeGroup;
    }

    public Site getRootSite() {
        return rootSite;
    }

    public GetSharePointsResponse getGetSharePointsResponse() {
        return getSharePointsResponse;
    }

    public ExchangeGraphService getExchangeGraphService() {
        return exchangeGraphService;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public boolean isOptimizeDiscoveryTime() {
        return optimizeDiscoveryTime;
    }

    public List<String> getAllLicenceCountingUsers() {
        return allLicenceCountingUsers;
    }

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public Map<String, String> getMailboxTypeMap() {
        return mailboxTypeMap;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
