/*
 * Mutable holder that site recovery action code fills and reads during a run: the action, its
 * activity, the source objects it acts on, the replication and real-time replication job objects,
 * and a typed bag of action states. Setters return this so calls can be chained, and the lists are
 * stored by reference, not copied.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RunSiteRecoveryActionContext {
    private SiteRecoveryAction action;
    /**
     * Keyed by each state's exact runtime class, so there is one state per class. A subclass
     * instance is stored under the subclass and is not found by asking for its parent class.
     */
    private Map<Class, Object> actionStates = new HashMap<>(5);
    private List<SourceObject> actionObjects;
    private List<JobObject> replicationJobObjects;
    private List<JobObject> realtimeReplicationJobObjects;
    private EventConstants.ACTIVITY activity;

    public void addActionState(Object actionState) {
        // A second state of the same class replaces the first; a null state throws
        // NullPointerException from getClass.
        actionStates.put(actionState.getClass(), actionState);
    }

    public boolean hasActionState(Class clazz) {
        return actionStates.containsKey(clazz);
    }

    public <T> T getActionState(Class<T> stateClass) {
        // Unchecked cast; returns null when no state was added for exactly this class.
        return (T) actionStates.get(stateClass);
    }

    public List<SourceObject> getActionObjects() {
        return actionObjects;
    }

    public RunSiteRecoveryActionContext setActionObjects(List<SourceObject> actionObjects) {
        this.actionObjects = actionObjects;
        return this;
    }

    public List<JobObject> getReplicationJobObjects() {
        return replicationJobObjects;
    }

    public RunSiteRecoveryActionContext setReplicationJobObjects(List<JobObject> replicationJobObjects) {
        this.replicationJobObjects = replicationJobObjects;
        return this;
    }

    public List<JobObject> getRealtimeReplicationJobObjects() {
        return realtimeReplicationJobObjects;
    }

    public RunSiteRecoveryActionContext setRealtimeReplicationJobObjects(List<JobObject> realtimeReplicationJobObjects) {
        this.realtimeReplicationJobObjects = realtimeReplicationJobObjects;
        return this;
    }

    public EventConstants.ACTIVITY getActivity() {
        return activity;
    }

    public RunSiteRecoveryActionContext setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
        return this;
    }

    public SiteRecoveryAction getAction() {
        return action;
    }

    public RunSiteRecoveryActionContext setAction(SiteRecoveryAction action) {
        this.action = action;
        return this;
    }
}
