/*
 * Informational event, not tied to jobs, that marks the start of a refresh; it stores the account
 * name and passes it as the only argument of both its localized title and its description.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The refresh of an S3 compatible storage account began.
 */
@EventObject(
        uuid = "DF674C73397A405A92E055426E90506E",
        id = "s3compatible.discovery.item.update.started",
        supportsJobs = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO
        }
)
public class S3CompatibleDiscoveryItemUpdateStartedEvent extends AbstractEvent {

    // Kept so readers can get the name back through getAccountName; a null name is stored as is.
    private final String accountName;

    public S3CompatibleDiscoveryItemUpdateStartedEvent(String accountName) {
        this.accountName = accountName;

        // The name is set before the texts, but both calls take it from the constructor argument.
        setL7Title("s3compatible.event.di.update.started.title", accountName);
        setL7Description("s3compatible.event.di.update.started.text", accountName);
    }

    public String getAccountName() {
        return accountName;
    }
}
