/*
 * Packages a Graph User with the mailbox type, type group, discovery item and timestamp needed to
 * discover one Exchange mailbox. Fields are final and assigned only in the constructor, so one
 * request describes one mailbox for its whole life.
 */
package com.company.product.hypervisors.office365.discovery.core.services.call;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.microsoft.graph.models.User;

import org.joda.time.DateTime;

public class DiscoverMailboxRequest {

    private final User physicalMailbox;
    /**
     * Nested enum from ExchangeMailbox, kept next to the User so the mailbox kind travels with it.
     */
    private final ExchangeMailbox.MAILBOX_TYPE mailboxType;
    private final Office365TypeGroup typeGroup;
    private final Office365DiscoveryItem di;
    private final DateTime timestamp;

    /**
     * mailboxType is the second argument, right after the User, even though its getter is declared
     * last; nothing is null-checked.
     */
    public DiscoverMailboxRequest(User physicalMailbox, ExchangeMailbox.MAILBOX_TYPE mailboxType, Office365TypeGroup typeGroup,
                                  Office365DiscoveryItem di, DateTime timestamp) {
        this.physicalMailbox = physicalMailbox;
        this.mailboxType = mailboxType;
        this.typeGroup = typeGroup;
        this.di = di;
        this.timestamp = timestamp;
    }

    public User getPhysicalMailbox() {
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

    public ExchangeMailbox.MAILBOX_TYPE getMailboxType() {
        return mailboxType;
    }
}
