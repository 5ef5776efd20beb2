/*
 * Keeps the per-run record of each site recovery action. create writes a record when the run
 * reaches an action, and the reads list a run's records by ascending id. Removal and the
 * stop-or-fail sweep walk those records together with their items through
 * SiteRecoveryActionItemExecutionService. Every method turns any error into
 * SiteRecoveryActionExecutionServiceException, and the read methods use read-only transactions
 * that do not roll back on failure. A record counts as finished as soon as its state is neither
 * RUNNING nor WAITING, and its finished time is set at that moment.
 */
package com.company.product.services.job.siteRecoveryActionExecution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionExecution;
import com.company.product.services.job.siteRecoveryActionExecution.model.SiteRecoveryActionItemExecution;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The records of the actions a site recovery job ran, per job run.
 */
@Service
public class SiteRecoveryActionExecutionService {

    /**
     * Must match the name of the jobExecution field in SiteRecoveryActionExecution, since the
     * lookup filters by that attribute name.
     */
    private static final String JOB_EXECUTION_FIELD = "jobExecution";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SiteRecoveryActionItemExecutionService siteRecoveryActionItemExecutionService;

    /**
     * Records that the run reached the action. A record that starts in a final state (a skipped
     * action) is finished at once.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public SiteRecoveryActionExecution create(JobExecution jobExecution, SiteRecoveryAction action, SiteRecoveryActionExecution.STATE state)
            throws SiteRecoveryActionExecutionServiceException {
        try {
            // One timestamp serves as both started and finished, so a record created as SKIPPED
            // has a duration of zero.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // The action is copied by uuid, type and position, and progress starts at 0 even for a
            // record created in a final state. finished is set only when isFinal holds: SKIPPED
            // gives finished equal to started, while RUNNING leaves it null.
            SiteRecoveryActionExecution execution = new SiteRecoveryActionExecution()
                .setJobExecution(gr.reattach(jobExecution))
                .setActionUuid(action.getUuid())
                .setActionType(action.getType())
                .setActionPosition(action.getPosition())
                .setState(state)
                .setProgress(0)
                .setStarted(now)
                .setFinished(isFinal(state) ? now : null);
            return gr.save(execution);
        } catch (Throwable t) {
            // Any failure, checked or not, leaves as this service's exception with the cause kept;
            // because rollbackFor is Throwable, the save is rolled back too.
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    /**
     * The action records of the run, in the order the actions ran.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SiteRecoveryActionExecution> getByJobExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            // Ids come from an identity column, so sorting them ascending gives the order the
            // records were written in; getLastExecution depends on this.
            return gr.getMultipleByAttribute(SiteRecoveryActionExecution.class, Restriction.asc("id"), JOB_EXECUTION_FIELD, jobExecution);
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    /**
     * The record of the action the run reached last; null when it reached none.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public SiteRecoveryActionExecution getLastExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        List<SiteRecoveryActionExecution> executions = getByJobExecution(jobExecution);
        // Picks the highest id: records with ids 4, 7 and 9 give the one with id 9, and a run with
        // no records gives null instead of failing on an empty list.
        return executions.isEmpty() ? null : executions.get(executions.size() - 1);
    }

    /**
     * Removes the action records of the run, with their items.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void removeByJobExecution(JobExecution jobExecution) throws SiteRecoveryActionExecutionServiceException {
        try {
            // Each record's items are removed before the record itself, since every item holds a
            // non-null link to its action record.
            for (SiteRecoveryActionExecution execution : getByJobExecution(jobExecution)) {
                siteRecoveryActionItemExecutionService.removeBySiteRecoveryActionExecution(execution);
                gr.remove(execution);
            }
        } catch (SiteRecoveryActionExecutionServiceException e) {
            // The exception from getByJobExecution is passed on as is, so it is not wrapped a
            // second time; item service failures fall to the general catch and are wrapped.
            throw e;
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    /**
     * When a run stopped or failed from outside (the director went down, the run was killed),
     * the actions and items still shown running get the given final state.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateActionExecutionStateOnJobExecutionStoppedOrFailed(JobExecution jobExecution, SiteRecoveryActionItemExecution.STATE state)
            throws SiteRecoveryActionExecutionServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Item and action states share the same constant names, so the item state maps by name
            // to the action state, FAILED to FAILED; the mapping is done once, before the loop.
            SiteRecoveryActionExecution.STATE actionState = SiteRecoveryActionExecution.STATE.valueOf(state.name());
            for (SiteRecoveryActionExecution execution : getByJobExecution(jobExecution)) {
                // In each pass the items are closed before their action, and only those still
                // RUNNING or WAITING change; items already SUCCEEDED, FAILED, STOPPED or SKIPPED
                // keep their state and finished time.
                for (SiteRecoveryActionItemExecution item : siteRecoveryActionItemExecutionService.getBySiteRecoveryActionExecution(execution)) {
                    if (item.getState() == SiteRecoveryActionItemExecution.STATE.RUNNING
                        || item.getState() == SiteRecoveryActionItemExecution.STATE.WAITING) {
                        item.setState(state).setFinished(now);
                        gr.save(item);
                    }
                }
                // The action record gets the same check: a record already in a final state keeps
                // its state and finished time, and a run with no records changes nothing.
                if (execution.getState() == SiteRecoveryActionExecution.STATE.RUNNING
                    || execution.getState() == SiteRecoveryActionExecution.STATE.WAITING) {
                    execution.setState(actionState).setFinished(now);
                    gr.save(execution);
                }
            }
        } catch (SiteRecoveryActionExecutionServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new SiteRecoveryActionExecutionServiceException(t);
        }
    }

    private static boolean isFinal(SiteRecoveryActionExecution.STATE state) {
        // SUCCEEDED, FAILED, STOPPED and SKIPPED count as final; the item service applies the same
        // rule when it creates items.
        return state != SiteRecoveryActionExecution.STATE.RUNNING && state != SiteRecoveryActionExecution.STATE.WAITING;
    }
}
