/*
 * Turns the removal plan of a refresh into deletions, with one separate write for each Microsoft
 * 365 type. removeItems fixes the order in which the types are handled. remove fetches the planned
 * ids of one type, sorts them with depth and deletes them, logging a failure instead of rethrowing
 * it, so one type failing does not stop the types after it.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Removes the Microsoft 365 items that a refresh no longer found. Children go before their parents:
 * channels before teams, folders before mailboxes, and, within a type that nests (folders, sites,
 * type groups), the deepest items first. A failure on one type is logged and the other types are
 * still removed.
 */
@Component("Office365RemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

    /**
     * Each type's id set is read from the plan with its type constant; a type that has no entry
     * gives null and is skipped inside remove.
     */
    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Office365DiscoveryServiceException {
        try {
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL), TeamChannel.class);
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_TEAM), Team.class);
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_EXCHANGE_FOLDER), ExchangeFolder.class);
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX), ExchangeMailbox.class);
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_ONE_DRIVE), OneDrive.class);
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_SHARE_POINT), SharePoint.class);
            remove(di, plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_TYPE_GROUP), Office365TypeGroup.class);
        } catch (Throwable t) {
            // remove catches its own failures, so only what is thrown outside those writes, such
            // as an error while reading the plan map, reaches this wrap.
            throw new Office365DiscoveryServiceException(t);
        }
    }

    private <T extends Hierarchical> void remove(DiscoveryItem di, Set<Long> idList, Class<T> clazz) {
        // Null and empty sets return at once, without a log line and without opening a write.
        if (idList == null || idList.isEmpty()) {
            return;
        }
        // The full id list is logged as a warning before anything is deleted.
        alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", idList.toString());
        try {
            gr.write(() -> {
                // Copying into an ArrayList gives a list that can be sorted, whatever kind of
                // collection gr.get returns.
                List<T> items = new ArrayList<>(gr.get(clazz, idList));
                // The deepest items of a nesting type are deleted first.
                items.sort(Comparator.comparingInt((T item) -> depth(item, clazz)).reversed());
                for (T item : items) {
                    gr.remove(item);
                }
            });
        } catch (Throwable t) {
            // The failure is only logged and the method returns normally, so the caller goes on to
            // the next type.
            alerter.error(t);
        }
    }

    /**
     * How many ancestors of the same type the item has.
     */
    private static int depth(Hierarchical item, Class<?> clazz) {
        // For example, a sub-site under a sub-site under a top-level site gets 2, and is deleted
        // before the depth 1 and depth 0 sites.
        int depth = 0;
        Hierarchical parent = item.getParent();
        // isInstance is false for null, so the loop ends at the root, or at the first ancestor of
        // another type.
        while (clazz.isInstance(parent)) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }
}
