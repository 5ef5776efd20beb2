/*
 * Bundles the inputs for discovering one group mailbox: the Microsoft Graph Group, its type group,
 * the discovery item and a timestamp. All four fields are final and set once in the constructor,
 * and each getter returns the stored reference unchanged.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.Group;

import org.joda.time.DateTime;

public class DiscoverGroupMailboxRequest {
    private final Group physicalMailbox;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    /**
     * Stores each argument as given with no checks, so a null passes straight through to whatever
     * code later reads the getter.
     */
    public DiscoverGroupMailboxRequest(Group physicalMailbox, Office365TypeGroup typeGroup, Office365DiscoveryItem di, DateTime timestamp) {
        this.physicalMailbox = physicalMailbox;
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
    }

    public Group getPhysicalMailbox() {
        return physicalMailbox;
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
