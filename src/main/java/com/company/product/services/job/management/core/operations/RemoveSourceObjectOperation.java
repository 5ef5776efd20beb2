/*
 * Each run overload reattaches the owner in a writing transaction, drops the object from the
 * owner's list with removeFrom, logs the removal against the owner and saves it. Any failure rolls
 * the transaction back and surfaces as JobServiceException. The overloads differ only in the owner
 * type and in which list they edit.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Takes a source object out of its job, its parent object or its site recovery action, when the
 * inventory says the item is gone. The owners remove orphans, so the object's row goes with it.
 * Objects are matched by id.
 */
@Component
public class RemoveSourceObjectOperation extends AbstractJobManagementOperation {

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(SourceObject sourceObject) throws JobServiceException {
        try {
            // The job is taken from the object itself, so the object must still name its job.
            Job job = gr.reattach(sourceObject.getJob());
            removeFrom(job.getObjects(), sourceObject);
            alerter.l7info(Options.prefixedBy(job), "services.job.source.object.removed", sourceObject.getSourceVid());
            gr.save(job);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(SourceObject parent, SourceObject child) throws JobServiceException {
        try {
            SourceObject localParent = gr.reattach(parent);
            removeFrom(localParent.getChildren(), child);
            alerter.l7info(Options.prefixedBy(localParent), "services.job.source.object.removed", child.getSourceVid());
            gr.save(localParent);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run(SiteRecoveryAction action, SourceObject sourceObject) throws JobServiceException {
        try {
            SiteRecoveryAction localAction = gr.reattach(action);
            removeFrom(localAction.getObjects(), sourceObject);
            alerter.l7info(Options.prefixedBy(localAction), "services.job.source.object.removed", sourceObject.getSourceVid());
            gr.save(localAction);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }

    private static void removeFrom(List<? extends SourceObject> objects, SourceObject sourceObject) {
        // A null list means the owner holds no objects, so there is nothing to remove.
        if (objects != null) {
            // Matches the same instance or an equal id, so a detached copy removes its reattached
            // twin, while an object without an id matches only itself. Removing nothing is not an
            // error: an object already gone leaves the list unchanged.
            objects.removeIf(o -> o == sourceObject || (o.getId() != null && o.getId().equals(sourceObject.getId())));
        }
    }
}
