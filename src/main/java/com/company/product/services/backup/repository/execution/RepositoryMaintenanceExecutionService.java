/*
 * Drives the maintenance execution lifecycle and wraps the DAO for callers. createExecution stores
 * a CREATED row, startExecution moves it to RUNNING with a fresh start time, and finishExecution
 * sets the final state and finish time. failNotFinishedExecutions moves any CREATED or RUNNING
 * leftovers to FAILED. Readers delegate to the DAO inside read-only transactions, which give it a
 * current session. Every method catches Throwable and rethrows it as
 * RepoMaintenanceExecutionServiceException, so callers handle a single exception type.
 */
package com.company.product.services.backup.repository.execution;

import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RepositoryMaintenanceExecutionService {

    /**
     * Used only by removeOlderThan, to log each execution just before it is deleted.
     */
    @Autowired @Qualifier("AlerterJobs") private Alerter alerter;
    @Autowired private GenericResolver gr;
    @Autowired private RepositoryMaintenanceExecutionDao repositoryMaintenanceExecutionDao;

    /**
     * Both added and started are set to the creation time. Later, startExecution replaces started
     * with the actual run start, while added stays fixed and drives removeOlderThan. The name is a
     * random UUID string.
     */
    public MaintenanceExecution createExecution(
            final BackupRepository backupRepository,
            final MaintenanceExecution.TYPE maintenanceType
    ) throws RepoMaintenanceExecutionServiceException {

        try {
            // A lambda may only assign to effectively final locals, so a one-element array carries
            // the new execution out of the write block.
            final MaintenanceExecution[] execution = new MaintenanceExecution[1];
            gr.write(() -> {
                BackupRepository localBackupRepository = gr.reattach(backupRepository);

                DateTime now = DatetimeUtils.getCurrentDatetime();
                execution[0] = new MaintenanceExecution()
                        .setName(UUID.randomUUID().toString())
                        .setRepository(localBackupRepository)
                        .setAdded(now)
                        .setStarted(now)
                        .setType(maintenanceType)
                        .setState(MaintenanceExecution.STATE.CREATED);

                gr.save(execution[0]);
            });

            return execution[0];

        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Moves the execution to RUNNING and overwrites the start time recorded at creation, so
     * started reflects when work began rather than when the row was queued.
     */
    public void startExecution(final MaintenanceExecution execution) throws RepoMaintenanceExecutionServiceException {
        try {
            gr.write(() -> {
                MaintenanceExecution localExecution = gr.reattach(execution);

                localExecution
                        .setState(MaintenanceExecution.STATE.RUNNING)
                        .setStarted(DatetimeUtils.getCurrentDatetime())
                        ;

                gr.save(localExecution);
            });
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    public void removeByRepository(final BackupRepository repository) throws RepoMaintenanceExecutionServiceException {
        try {
            gr.removeByAttribute(MaintenanceExecution.class, null, "repository", repository);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * The log message reads the execution's repository name and added time. A failure inside the
     * closure is wrapped once by the DAO and again here.
     */
    public void removeOlderThan(final DateTime killAllBefore) throws RepoMaintenanceExecutionServiceException {
        try {
            gr.write(() -> {
                repositoryMaintenanceExecutionDao.removeOlderThan(
                        killAllBefore,
                        execution -> alerter.l7info(
                                "services.backup.repo.maintenance.execution.removing.execution",
                                new Object[]{execution.getRepository().getName(), execution.getAdded()}
                        )
                );
            });
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * rollbackFor = Throwable.class makes Spring roll back on checked exceptions too, which it
     * otherwise commits on.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public MaintenanceExecution finishExecution(
            MaintenanceExecution execution,
            final MaintenanceExecution.STATE state
    ) throws RepoMaintenanceExecutionServiceException {

        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();

            execution = gr.reattach(execution);
            // Backfilling started guarantees that a finished execution has both timestamps, which
            // every finished-execution query in the DAO requires.
            if (execution.getStarted() == null) {
                execution.setStarted(now);
            }
            execution.setState(state).setFinished(now);

            return gr.save(execution);

        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Same rollback rule as finishExecution, so a failure in either bulk update undoes both.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void failNotFinishedExecutions() throws RepoMaintenanceExecutionServiceException {
        try {
            repositoryMaintenanceExecutionDao.failNotFinishedExecutions();
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Returns null when the repository has no completed execution of that type.
     */
    @Transactional(readOnly = true)
    public MaintenanceExecution getRecentExecution(
            final BackupRepository repository,
            final MaintenanceExecution.TYPE maintenanceType
    ) throws RepoMaintenanceExecutionServiceException {

        try {
            return repositoryMaintenanceExecutionDao.getRecentExecution(repository, maintenanceType);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Capped at maxResults and ordered newest start first.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getSucceededExecutions(final int maxResults)
            throws RepoMaintenanceExecutionServiceException {

        try {
            return repositoryMaintenanceExecutionDao.getSucceededExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getRunningExecutions(final int maxResults)
            throws RepoMaintenanceExecutionServiceException {

        try {
            return repositoryMaintenanceExecutionDao.getRunningExecutions(maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Window bounds are inclusive; see the DAO for the either-end match rule.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getFinishedExecutions(
            final DateTime start,
            final DateTime finish,
            final int maxResults
    ) throws RepoMaintenanceExecutionServiceException {

        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutions(start, finish, maxResults);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Orders by descending id, so it returns the most recently created execution in any state,
     * unlike getRecentExecution, which orders by finish time and skips running ones.
     */
    public MaintenanceExecution getLastExecution(final BackupRepository repository)
            throws RepoMaintenanceExecutionServiceException {

        try {
            return gr.getSingleByAttribute(
                    MaintenanceExecution.class,
                    Restriction.desc("id"), "repository", repository
            );
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * A null lastStartedExecution returns the repository's whole finished history.
     */
    @Transactional(readOnly = true)
    public List<MaintenanceExecution> getAllFinishedExecutionByRepo(
            final BackupRepository repository,
            final DateTime lastStartedExecution
    ) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getAllFinishedExecutionByRepo(repository, lastStartedExecution);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }

    /**
     * Despite the name, the ids come back regardless of each execution's state.
     */
    @Transactional(readOnly = true)
    public List<Long> getFinishedExecutionIds(final Long repositoryId) throws RepoMaintenanceExecutionServiceException {
        try {
            return repositoryMaintenanceExecutionDao.getFinishedExecutionIds(repositoryId);
        } catch (Throwable t) {
            throw new RepoMaintenanceExecutionServiceException(t);
        }
    }
}
