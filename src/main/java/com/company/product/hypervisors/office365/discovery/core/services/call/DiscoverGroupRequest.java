/*
 * Carries a Microsoft Graph Group, the discovery item and a timestamp into group discovery as one
 * value whose final fields are set only in the constructor.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.microsoft.graph.models.Group;

import org.joda.time.DateTime;

public class DiscoverGroupRequest {
    private final Group group;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    /**
     * Performs no validation; each argument, null included, is stored as given.
     */
    public DiscoverGroupRequest(Group group, Office365DiscoveryItem di, DateTime timestamp) {
        this.group = group;
        this.di = di;
        this.timestamp = timestamp;
    }

    public Group getGroup() {
        return group;
    }

    public Office365DiscoveryItem getDi() {
        return di;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }
}
