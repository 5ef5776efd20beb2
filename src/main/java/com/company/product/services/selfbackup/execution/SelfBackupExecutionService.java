package com.company.product.services.selfbackup.execution;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution.STATE;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to retrieve & save self backup executions.
 */
@Service
public class SelfBackupExecutionService {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SelfBackupExecutionDao selfBackupExecutionDao;

    /**
     * Creates new execution. Saves it in table.
     *
     * @throws SelfBackupExecutionServiceException when some issues persist, see reason
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void createExecution()
        throws SelfBackupExecutionServiceException {
        // rollbackFor = Throwable makes the wrapped exception roll back even if it is checked.
        // Spring's default rolls back only on unchecked exceptions and errors. The same holds for
        // every writing method here.
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Saved straight in RUNNING with started = now. This service never writes CREATED, so
            // that state is handled only by failNotFinishedExecutions.
            SelfBackupExecution selfBackupExecutions = new SelfBackupExecution().setAdded(now).setStarted(now)
                    .setState(STATE.RUNNING);
            gr.save(selfBackupExecutions);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     * Updates the earliest started running execution with given status and finalization time calculated as now.
     *
     * @param status new status of event
     * @throws SelfBackupExecutionServiceException when some issues persist, see reason
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void finishExecution(STATE status)
        throws SelfBackupExecutionServiceException {
        try {
            // This is a self-call, so the read-only transaction of getRunningExecutions is not
            // applied through the Spring proxy, and the query runs in this method's writable
            // transaction. Only the earliest running execution is closed; any others stay RUNNING.
            List<SelfBackupExecution> executions = getRunningExecutions(1);
            if (executions.isEmpty()) {
                // With no running execution there is nothing to finish, and no error is raised.
                return;
            }
            SelfBackupExecution execution = executions.get(0);
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Backfilling a missing start gives the row both timestamps, so it shows up in the
            // finished and succeeded queries.
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }
            execution.setState(status).setFinished(now);
            gr.save(execution);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     * Safety net for the executions in CREATED and RUNNING states. Sets its state to FAILED.
     * @throws SelfBackupExecutionServiceException  on error
     */
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void failNotFinishedExecutions()
        throws SelfBackupExecutionServiceException {
        try {
            // Both bulk updates share this transaction, so a failure in either one rolls back
            // both.
            selfBackupExecutionDao.failNotFinishedExecutions();
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     * Removes all {@link SelfBackupExecution}s that were added before {@code killAllBefore}.
     *
     * @param killAllBefore a date before which all Self Backup Executions should be removed
     * @throws SelfBackupExecutionServiceException on error
     */
    public void removeOlderThan(DateTime killAllBefore)
        throws SelfBackupExecutionServiceException {
        // There is no @Transactional here; the DAO call runs inside gr.write. Each row's added
        // time is logged through the alerter before it is deleted, and a logging failure stops the
        // removal with an exception.
        try {
            gr.write(() -> selfBackupExecutionDao.removeOlderThan(killAllBefore,
                se -> alerter.l7info("services.selfbackup.execution.removing.execution",
                    new Object[] {se.getAdded()})));
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     *
     * @param maxResults maximum of results limit
     * @return List of found {@link SelfBackupExecution}s
     * @throws SelfBackupExecutionServiceException when some issues persist, see reason
     */
    @Transactional(readOnly = true)
    public List<SelfBackupExecution> getSucceededExecutions(int maxResults)
            throws SelfBackupExecutionServiceException {
        // Catching Throwable means even Errors reach callers as
        // SelfBackupExecutionServiceException. The read methods below follow the same rule.
        try {
            return selfBackupExecutionDao.getSucceededExecutions(maxResults);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }    
    
    /**
     *
     * @param maxEventCount maximum of results limit
     * @return List of found {@link SelfBackupExecution}s
     * @throws SelfBackupExecutionServiceException when some issues persist, see reason
     */
    @Transactional(readOnly = true)
    public List<SelfBackupExecution> getRunningExecutions(int maxEventCount)
            throws SelfBackupExecutionServiceException {
        try {
            return selfBackupExecutionDao.getRunningExecutions(maxEventCount);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     *
     * @param start start of period
     * @param finish end of period
     * @param maxResults maximum of results limit
     * @return List of found {@link SelfBackupExecution}s
     * @throws SelfBackupExecutionServiceException when some issues persist, see reason
     */
    @Transactional(readOnly = true)
    public List<SelfBackupExecution> getFinishedExecutions(DateTime start, DateTime finish, int maxResults)
        throws  SelfBackupExecutionServiceException {
        try {
            return selfBackupExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t); 
        }
    }

    /**
     * Get most recent successful execution
     * @return {@link SelfBackupExecution} model
     * @throws SelfBackupExecutionServiceException when some issues persist, see reason
     */
    @Transactional(readOnly = true)
    public SelfBackupExecution getRecentExecution() 
            throws SelfBackupExecutionServiceException {
        try {
            // Returns null, not an exception, when no successful execution exists.
            return selfBackupExecutionDao.getRecentExecution();
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     * Gets all finished Self Backup Executions
     * @return List of all finished Self Backup Executions
     * @throws SelfBackupExecutionServiceException exception when some issues persist, see reason
     */
    @Transactional(readOnly = true)
    public List<SelfBackupExecution> getAllFinishedExecutions(DateTime selfBackupLastStartedExecution)
            throws SelfBackupExecutionServiceException {
        try {
            // Passing null sets no lower bound on the start time.
            return selfBackupExecutionDao.getAllFinishedExecutions(selfBackupLastStartedExecution);
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }

    /**
     * Gets ids of all Self Backup Executions
     * @return List of Self Backup Execution ids
     * @throws SelfBackupExecutionServiceException exception when some issues persist, see reason
     */
    @Transactional(readOnly = true)
    public List<Long> getFinishedExecutionIds() throws SelfBackupExecutionServiceException {
        try {
            // Returns the ids of all executions, whatever their state.
            return selfBackupExecutionDao.getFinishedExecutionIds();
        } catch (Throwable t) {
            throw new SelfBackupExecutionServiceException(t);
        }
    }
}
