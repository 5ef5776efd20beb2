/*
 * Copies the reattached job's top-level objects into a new list and sorts it with one comparator,
 * so the caller gets an ordered snapshot and the job's own list is never reordered.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The order a run processes a job's objects in: the order the user gave them (their position,
 * which containers and objects share), objects without a position last, ties by id. Child objects
 * run with their parent and are not listed.
 */
@Component
public class ResolveJobObjectProcessingOrderOperation extends AbstractJobManagementOperation {

    /**
     * Example: positions 2, null and 1 with ids 7, 3 and 9 sort as position 1 (id 9), position 2
     * (id 7), then the null position (id 3); equal positions fall back to id, with null ids last.
     */
    private static final Comparator<SourceObject> PROCESSING_ORDER = Comparator
        .comparing(SourceObject::getPosition, Comparator.nullsLast(Comparator.naturalOrder()))
        .thenComparing(SourceObject::getId, Comparator.nullsLast(Comparator.naturalOrder()));

    /**
     * noRollbackFor keeps a thrown error from marking the read-only transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public List<SourceObject> run(Job job) throws JobServiceException {
        try {
            Job localJob = gr.reattach(job);
            List<SourceObject> ordered = new ArrayList<>();
            if (localJob.getObjects() != null) {
                ordered.addAll(localJob.getObjects());
            }
            // The id tie-break makes the result independent of the stored list's order.
            ordered.sort(PROCESSING_ORDER);
            return ordered;
        } catch (Throwable t) {
            throw new JobServiceException(t);
        }
    }
}
