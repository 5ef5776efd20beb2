/*
 * Stores and changes the records of automatic update runs. createExecution saves a new record.
 * startExecution and finishExecution reload a record by id and edit it through the shared update
 * helper. The two readers query the table through the current Hibernate session. Writes run as a
 * closure passed to gr.writeAndReturn and reads as one passed to gr.readAndReturn. The expected
 * order is create, then start, then finish, although finish also handles a run that was never
 * started.
 */
package com.company.product.services.autoupdate.execution;

import com.company.product.services.autoupdate.execution.exception.AutoUpdateExecutionServiceException;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the record of each automatic update run: creates it when an update begins, marks its
 * start and its end, and gives the last run and the recent successful ones.
 */
@Service
public class AutoUpdateExecutionService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Saves a new record stamped with the current time; its state is the entity's initial CREATED.
     * The method returns what gr.save gives back inside the closure, and any failure is wrapped in
     * AutoUpdateExecutionServiceException.
     */
    public AutoUpdateExecution createExecution() throws AutoUpdateExecutionServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.save(new AutoUpdateExecution().setCreated(DatetimeUtils.getCurrentDatetime()));
                }
            });
        } catch (Exception e) {
            throw new AutoUpdateExecutionServiceException(e);
        }
    }

    /**
     * Only the id of the argument is used: the record is reloaded, set to RUNNING and given the
     * current time as its start. The returned object is that reloaded record, not the argument.
     */
    public AutoUpdateExecution startExecution(AutoUpdateExecution execution) throws AutoUpdateExecutionServiceException {
        return update(execution.getId(), stored -> stored
                .setState(AutoUpdateExecution.STATE.RUNNING)
                .setStarted(DatetimeUtils.getCurrentDatetime()));
    }

    /**
     * Closes the run with its end state; a null end time is now. The counts are kept as given,
     * null included.
     */
    public AutoUpdateExecution finishExecution(AutoUpdateExecution execution, AutoUpdateExecution.STATE state,
            @N DateTime finished, @N String failureReason, @N Integer transporterUpdatedCount,
            @N Integer transporterTotal) throws AutoUpdateExecutionServiceException {
        return update(execution.getId(), stored -> {
            // A caller-supplied end time wins. Otherwise the time is read once here, so the end
            // time and a filled-in start time get the same value.
            DateTime end = finished != null ? finished : DatetimeUtils.getCurrentDatetime();
            stored.setState(state)
                    .setFinished(end)
                    .setFailureReason(failureReason)
                    .setTransporterUpdatedCount(transporterUpdatedCount)
                    .setTransporterTotal(transporterTotal);
            // A run finished without startExecution still gets a start time, equal to its end, so
            // its start is never left null and its duration comes out as zero.
            if (stored.getStarted() == null) {
                stored.setStarted(end);
            }
        });
    }

    /**
     * The edit that update applies to the freshly loaded record; the lambdas in startExecution and
     * finishExecution implement it.
     */
    private interface Change {
        void apply(AutoUpdateExecution execution);
    }

    /**
     * Loads the record by id inside gr.writeAndReturn, applies the change to the loaded object and
     * returns it. Unlike createExecution, no save call follows the change.
     */
    private AutoUpdateExecution update(Long id, Change change) throws AutoUpdateExecutionServiceException {
        try {
            return gr.writeAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() throws AutoUpdateExecutionServiceException {
                    AutoUpdateExecution stored = gr.get(AutoUpdateExecution.class, id);
                    if (stored == null) {
                        // An id with no record fails here, before change ever sees a null record.
                        throw new AutoUpdateExecutionServiceException("No auto update execution " + id); //no_translate
                    }
                    change.apply(stored);
                    return (T) stored;
                }
            });
        } catch (AutoUpdateExecutionServiceException e) {
            // The not-found exception is rethrown as it is, so the generic catch below does not
            // wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new AutoUpdateExecutionServiceException(e);
        }
    }

    /**
     * The latest run, or null when there was none. A failed read is not a checked exception
     * here, since callers read it outside their error handling.
     */
    public AutoUpdateExecution getLastExecution() {
        // Runtime exceptions pass through unchanged, and only checked ones are wrapped in
        // IllegalStateException, so callers never have to declare a checked exception.
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The highest id counts as the latest run, and setMaxResults(1) fetches only
                    // that row.
                    List<AutoUpdateExecution> list = sessionFactory.getCurrentSession()
                            .createQuery("from AutoUpdateExecution e order by e.id desc", AutoUpdateExecution.class) //no_translate
                            .setMaxResults(1)
                            .list();
                    // An empty table yields null instead of an exception.
                    return (T) (list.isEmpty() ? null : list.get(0));
                }
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The latest successful runs, at most {@code count}, oldest first, so the latest is last.
     */
    public List<AutoUpdateExecution> getSucceededExecutions(int count) throws AutoUpdateExecutionServiceException {
        try {
            // The query sorts newest first and stops at count rows, so the limit keeps the latest
            // successes. Example: successful runs with ids 3, 7 and 9 and count 2 fetch 9 and 7,
            // and the method returns 7, 9.
            List<AutoUpdateExecution> latestFirst = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) sessionFactory.getCurrentSession()
                            .createQuery("from AutoUpdateExecution e where e.state = :state order by e.id desc", //no_translate
                                    AutoUpdateExecution.class)
                            .setParameter("state", AutoUpdateExecution.STATE.SUCCEEDED)
                            .setMaxResults(count)
                            .list();
                }
            });
            // The query result is copied before reversing, so the list returned by the query is
            // never reordered in place.
            List<AutoUpdateExecution> result = new ArrayList<>(latestFirst);
            Collections.reverse(result);
            return result;
        } catch (Exception e) {
            throw new AutoUpdateExecutionServiceException(e);
        }
    }
}
