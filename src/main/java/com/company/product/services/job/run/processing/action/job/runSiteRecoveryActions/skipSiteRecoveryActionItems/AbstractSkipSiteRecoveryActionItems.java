/*
 * Subclasses decide in run which items of a skipped action to record. Each record goes through
 * skipItem, which creates an item execution in the SKIPPED state under the request's action
 * execution. skipActionObjects serves actions whose items are their objects, and looks each object
 * up only to get a display name. A failure to create a record is thrown to the caller as
 * SiteRecoveryActionItemExecutionServiceException.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.skipSiteRecoveryActionItems;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.SkipSiteRecoveryActionItemsRequest;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionService;
import com.company.product.services.job.siteRecoveryActionExecution.SiteRecoveryActionItemExecutionServiceException;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.services.util.logging.Alerter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Marks the items of a site recovery action that the run skips: each item the action would have
 * worked on gets a SKIPPED execution record under the action's execution.
 */
public abstract class AbstractSkipSiteRecoveryActionItems {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    /**
     * May throw, so a subclass can let inventory or execution-service errors leave unhandled.
     */
    public abstract void run(SkipSiteRecoveryActionItemsRequest request) throws Exception;

    /**
     * The position keeps the item's place in the action's order. The attach and detach subclass
     * passes 0 for its single item.
     */
    protected void skipItem(SkipSiteRecoveryActionItemsRequest request, String itemVid, String itemName, Integer position)
            throws SiteRecoveryActionItemExecutionServiceException {
        siteRecoveryActionItemExecutionService.create(request.getSiteRecoveryActionExecution(), itemVid, itemName, position,
                SiteRecoveryActionItemExecution.STATE.SKIPPED);
    }

    /**
     * One item per object of the action, named by the inventory item it stands for (its vid when
     * that is gone).
     */
    protected void skipActionObjects(SkipSiteRecoveryActionItemsRequest request) throws SiteRecoveryActionItemExecutionServiceException {
        // An empty object list records nothing. If a create fails partway, records made earlier in
        // the loop stay in place.
        List<? extends SourceObject> actionObjects = request.getSiteRecoveryActionWithDetails().getObjects();
        for (SourceObject actionObject : actionObjects) {
            // Looked up only for its name. InventoryUtils.get may return null when the item is
            // absent, which the fallback below covers.
            Identifiable item = InventoryUtils.get(gr, actionObject.getSourceVid());
            // Example: an object with source vid "vm-7" whose item is gone is recorded with vid
            // "vm-7" and name "vm-7", at its own position.
            skipItem(request, actionObject.getSourceVid(), item != null ? item.getName() : actionObject.getSourceVid(),
                    actionObject.getPosition());
        }
    }
}
