/*
 * Deletes, inside a single resolver write, every stored object found through one discovery item,
 * without deleting the item itself. removeDiscoveryItemContents deletes dependent types before the
 * types they hang from. removeDeepestFirst and depth order the nesting types so that a child is
 * always deleted before its parent. Any failure in the write reaches the caller as
 * HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Removes a Microsoft 365 discovery item with everything discovered through it. The item can be
 * removed when no job uses it.
 */
@Component("Office365RemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Office365DiscoveryItem> {

    /**
     * Removes the channels, teams, folders, mailboxes, drives, sites, groups and type groups of the
     * item in one write, children before their parents; the item itself is kept.
     */
    @Override
    protected void removeDiscoveryItemContents(Office365DiscoveryItem di) throws HypervisorDiscoveryServiceException {
        try {
            // Every removal below runs inside this one write, so the whole set of deletions shares
            // a single resolver session.
            gr.write(() -> {
                // The item passed in is reattached first, and the reattached instance is used as
                // the filter value in every query.
                Office365DiscoveryItem localDi = gr.reattach(di);
                // Channels are found through their team's discovery item and are deleted before
                // the teams they belong to.
                gr.remove(gr.getMultipleByAttribute(TeamChannel.class, null, "team.discoveryItem", localDi));
                gr.remove(gr.getMultipleByAttribute(Team.class, null, "discoveryItem", localDi));
                // Folders are matched through their mailbox and go before the mailboxes; nested
                // folders are ordered deepest first.
                removeDeepestFirst(gr.getMultipleByAttribute(ExchangeFolder.class, null, "mailbox.discoveryItem", localDi), ExchangeFolder.class);
                gr.remove(gr.getMultipleByAttribute(ExchangeMailbox.class, null, "discoveryItem", localDi));
                gr.remove(gr.getMultipleByAttribute(OneDrive.class, null, "discoveryItem", localDi));
                // Sites can contain sub-sites, so they also go deepest first.
                removeDeepestFirst(gr.getMultipleByAttribute(SharePoint.class, null, "discoveryItem", localDi), SharePoint.class);
                gr.remove(gr.getMultipleByAttribute(Office365Group.class, null, "discoveryItem", localDi));
                // Type groups nest as well and are deleted last, after everything that could be
                // filed under them.
                removeDeepestFirst(gr.getMultipleByAttribute(Office365TypeGroup.class, null, "discoveryItem", localDi), Office365TypeGroup.class);
            });
        } catch (Throwable t) {
            // Any Throwable, including an Error from inside the write, is rethrown wrapped.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Sorts the list returned by the resolver in place, by descending count of same-type
     * ancestors, and then deletes the items in that order.
     */
    private <T extends Hierarchical> void removeDeepestFirst(List<T> items, Class<T> clazz) {
        items.sort(Comparator.comparingInt((T item) -> depth(item, clazz)).reversed());
        for (T item : items) {
            gr.remove(item);
        }
    }

    /**
     * Counts the consecutive ancestors that are instances of clazz. A null parent or a parent of
     * another type ends the count. For example, with folders Inbox, A under Inbox and B under A,
     * the depths are Inbox 0, A 1 and B 2.
     */
    private static int depth(Hierarchical item, Class<?> clazz) {
        int depth = 0;
        Hierarchical parent = item.getParent();
        while (clazz.isInstance(parent)) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }
}
