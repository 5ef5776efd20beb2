/*
 * Keeps the records of the items an action run worked on. create writes one, the read lists them
 * by position, and removal deletes all of an action run's items in one call. Failures come out as
 * SiteRecoveryActionItemExecutionServiceException. A record is finished at creation whenever its
 * state is neither RUNNING nor WAITING.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The records of the items that runs of site recovery actions worked on.
 */
@Service
public class SiteRecoveryActionItemExecutionService {

    /**
     * Must match the name of the link field in SiteRecoveryActionItemExecution, which is the
     * attribute the lookup filters on.
     */
    private static final String ACTION_EXECUTION_FIELD = "siteRecoveryActionExecution";

    @Autowired
    private GenericResolver gr;

    /**
     * A record that starts in a final state is finished at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public SiteRecoveryActionItemExecution create(SiteRecoveryActionExecution actionExecution, String itemVid, String itemName, Integer position,
                                                  SiteRecoveryActionItemExecution.STATE state)
            throws SiteRecoveryActionItemExecutionServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // This is the same rule as isFinal in the action service: SKIPPED or FAILED gives
            // finished equal to started, while WAITING or RUNNING leaves it null.
            boolean running = state == SiteRecoveryActionItemExecution.STATE.RUNNING || state == SiteRecoveryActionItemExecution.STATE.WAITING;
            // Progress always starts at 0, and the position is stored as given; it alone sets the
            // order in which getBySiteRecoveryActionExecution lists items.
            SiteRecoveryActionItemExecution item = new SiteRecoveryActionItemExecution()
                .setSiteRecoveryActionExecution(gr.reattach(actionExecution))
                .setItemVid(itemVid)
                .setItemName(itemName)
                .setPosition(position)
                .setState(state)
                .setProgress(0)
                .setStarted(now)
                .setFinished(running ? null : now);
            return gr.save(item);
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }

    /**
     * The items of the action's run, by position.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SiteRecoveryActionItemExecution> getBySiteRecoveryActionExecution(SiteRecoveryActionExecution actionExecution)
            throws SiteRecoveryActionItemExecutionServiceException {
        try {
            // Ordered by position, not by id, so the order is whatever positions the callers gave
            // at creation.
            return gr.getMultipleByAttribute(SiteRecoveryActionItemExecution.class, Restriction.asc("position"), ACTION_EXECUTION_FIELD,
                actionExecution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeBySiteRecoveryActionExecution(SiteRecoveryActionExecution actionExecution)
            throws SiteRecoveryActionItemExecutionServiceException {
        try {
            // The whole list goes to gr.remove in one call; an action run with no items hands over
            // an empty list.
            gr.remove(getBySiteRecoveryActionExecution(actionExecution));
        } catch (SiteRecoveryActionItemExecutionServiceException e) {
            // A failure from the lookup is passed on as is, not wrapped again.
            throw e;
        } catch (Throwable t) {
            throw new SiteRecoveryActionItemExecutionServiceException(t);
        }
    }
}
