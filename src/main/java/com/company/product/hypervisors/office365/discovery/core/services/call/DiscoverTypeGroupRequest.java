/*
 * Carries the type group, its discovery item and a timestamp as one value for a type-group
 * discovery call. The final fields are set once, with no checks, so null values are passed through
 * as they are.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;

import org.joda.time.DateTime;

/**
 * Immutable inputs for discovering one type group of a discovery item.
 */
public class DiscoverTypeGroupRequest {
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    /**
     * A Joda DateTime, handed on exactly as the caller supplied it.
     */
    private final DateTime timestamp;

    public DiscoverTypeGroupRequest(Office365TypeGroup typeGroup, Office365DiscoveryItem di, DateTime timestamp) {
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
    }

    public Office365TypeGroup getTypeGroup() {
        return typeGroup;
    }

    public Office365DiscoveryItem getDi() {
        return di;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }
}
