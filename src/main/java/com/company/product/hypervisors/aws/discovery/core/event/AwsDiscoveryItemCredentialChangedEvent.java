/*
 * Event announcing a credential change on an AWS discovery item. It carries the item id plus the
 * access key and secret key given to the constructor, all final and exposed through Lombok
 * getters. The annotation sets INFO, WARNING and ERROR as the severities the event supports.
 */
package com.company.product.hypervisors.aws.discovery.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

import lombok.Getter;

@EventObject(uuid = "88b2b3cac624df5a0cb714e5bd564c6c", id = "aws.discovery.item.credential.change", supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING,
        PlatformEventConstants.SEVERITY.ERROR})
@Getter
public class AwsDiscoveryItemCredentialChangedEvent extends AbstractEvent {

    private final Long discoveryItemId;
    private final String accessKey;
    private final String secretKey;

    public AwsDiscoveryItemCredentialChangedEvent(final Long discoveryItemId, final String accessKey, final String secretKey) {
        this.discoveryItemId = discoveryItemId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // The title and description are fixed key strings, not per-event text, so every instance
        // of this event carries the same two keys.
        setL7Title("aws.event.di.credential.change.title");
        setL7Description("aws.event.di.credential.change.text");
    }
}
