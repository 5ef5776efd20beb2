/*
 * Bundles a Graph Drive with its type group, discovery item, timestamp and a list of user strings
 * excluded from licence counting, for discovering one OneDrive. The fields are final and filled
 * once by the constructor.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.Drive;

import java.util.List;

import org.joda.time.DateTime;

public class DiscoverOneDriveRequest {

    private final Drive drive;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;
    /**
     * Stored by reference, not copied, so changes the caller makes to this list after construction
     * show through getIgnoreLicenceCountingUsers.
     */
    private final List<String> ignoreLicenceCountingUsers;

    /**
     * The ignore list comes last; no argument is checked for null.
     */
    public DiscoverOneDriveRequest(Drive drive, Office365TypeGroup typeGroup, Office365DiscoveryItem di, DateTime timestamp,
                                   List<String> ignoreLicenceCountingUsers) {
        this.drive = drive;
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
        this.ignoreLicenceCountingUsers = ignoreLicenceCountingUsers;
    }

    public Drive getDrive() {
        return drive;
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

    public List<String> getIgnoreLicenceCountingUsers() {
        return ignoreLicenceCountingUsers;
    }
}
