/*
 * A read-only Spring service that loads site recovery actions and the lazily mapped parts around
 * them. Each method runs in a read-only transaction that is never marked for rollback and
 * reattaches the given action or job through GenericResolver. It then loads the associations a
 * caller will need and returns either the attached entity or a new ArrayList copy of a collection.
 * Every Throwable is wrapped in SiteRecoveryActionServiceException. getWithDetails and
 * getActionObjects share initializeObjects, so both load the objects' component mappings the same
 * way.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.HasPolicyRuleGroup;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the actions of site recovery jobs. The details of an action are loaded lazily, so these
 * methods hand out actions, objects and containers that are loaded in full and can be used after
 * the transaction.
 */
@Service
public class SiteRecoveryActionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The actions of the job, in the order they run.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SiteRecoveryAction> getByJob(Job job) throws SiteRecoveryActionServiceException {
        try {
            // Restriction.asc on the position field gives the run order; for example, positions 0,
            // 1 and 2 come back in that sequence.
            return gr.getMultipleByAttribute(SiteRecoveryAction.class, Restriction.asc(SiteRecoveryAction.POSITION_FIELD),
                SiteRecoveryAction.JOB_FIELD, job);
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    /**
     * Null when no action has the uuid.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public SiteRecoveryAction getByUuid(String uuid) throws SiteRecoveryActionServiceException {
        try {
            return gr.getSingleByAttribute(SiteRecoveryAction.class, null, SiteRecoveryAction.UUID_FIELD, uuid);
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    /**
     * The action with its details, and the details' objects, containers, jobs and policy rules,
     * loaded.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public SiteRecoveryAction getWithDetails(SiteRecoveryAction action) throws SiteRecoveryActionServiceException {
        try {
            SiteRecoveryAction localAction = gr.reattach(action);
            // The options are loaded for every action, even one with no details.
            gr.initialize(localAction.getOptions());
            Object details = localAction.getDetails();
            // An action without details comes back with only its options loaded; its objects,
            // containers and excluded VIDs stay lazy.
            if (details != null) {
                gr.initialize(details);
                // Each typed detail getter is checked for null, so only the collections of the
                // kinds of details this action has are loaded: jobs for run and stop actions,
                // attachments for send-email actions.
                if (localAction.getSiteRecoveryRunStopJobActionDetails() != null) {
                    gr.initialize(localAction.getSiteRecoveryRunStopJobActionDetails().getJobs());
                }
                if (localAction.getSiteRecoverySendEmailActionDetails() != null) {
                    gr.initialize(localAction.getSiteRecoverySendEmailActionDetails().getAttachments());
                }
                initializeObjects(localAction);
                // Calling size() makes a lazy collection load its elements; the number itself is
                // not used.
                localAction.getContainers().size();
                localAction.getExcludedVid().size();
                // The instanceof check comes before the casts, so they cannot fail. Only details
                // that carry a policy rule group have their rules loaded.
                if (details instanceof HasPolicyRuleGroup && ((HasPolicyRuleGroup) details).getPolicyRuleGroup() != null) {
                    gr.initialize(((HasPolicyRuleGroup) details).getPolicyRuleGroup().getPolicyRules());
                }
            }
            return localAction;
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<? extends SourceObject> getActionObjects(SiteRecoveryAction action) throws SiteRecoveryActionServiceException {
        try {
            SiteRecoveryAction localAction = gr.reattach(action);
            // The copy is a plain list whose elements, with their mappings, are already loaded
            // when the transaction ends.
            return new ArrayList<>(initializeObjects(localAction));
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<? extends SourceContainer> getActionContainers(SiteRecoveryAction action) throws SiteRecoveryActionServiceException {
        try {
            SiteRecoveryAction localAction = gr.reattach(action);
            // Copying walks the lazy containers collection, which loads it, and hands the caller a
            // plain list.
            return new ArrayList<>(localAction.getContainers());
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    /**
     * The network mappings set in the options of the site recovery job.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<String> getNetworkMappingVidList(Job job) throws SiteRecoveryActionServiceException {
        try {
            Job localJob = gr.reattach(job);
            // Missing options and a missing mapping list both give an immutable empty list.
            // Otherwise the result is a new, modifiable ArrayList.
            if (localJob.getJobOptions() == null || localJob.getJobOptions().getNetworkMappingVidList() == null) {
                return Collections.emptyList();
            }
            return new ArrayList<>(localJob.getJobOptions().getNetworkMappingVidList());
        } catch (Throwable t) {
            throw new SiteRecoveryActionServiceException(t);
        }
    }

    /**
     * Loads each object's component mappings by touching their size, skipping objects whose
     * mappings are null. It returns the action's own object list, still the session's collection;
     * getActionObjects copies it before it leaves the transaction.
     */
    private List<? extends SourceObject> initializeObjects(SiteRecoveryAction action) {
        List<? extends SourceObject> objects = action.getObjects();
        for (SourceObject object : objects) {
            List<? extends ComponentMapping> mappings = object.getComponentMappings();
            if (mappings != null) {
                mappings.size();
            }
        }
        return objects;
    }
}
