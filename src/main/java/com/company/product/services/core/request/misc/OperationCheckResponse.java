/*
 * Holds the result of a pre-check on an operation: whether it may proceed, which items block it,
 * and the job that owns those items. All of these are fixed at construction, and only the checked
 * item can be set afterwards. The canProceed flag is stored as given and is not derived from the
 * list.
 */
package com.company.product.services.core.request.misc;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Whether an operation on an item can go ahead, and the items (and the job they belong to) that
 * stand in its way.
 */
@Getter
public class OperationCheckResponse {

    private final List<? extends Identifiable> blockingItems;
    private final Job owningJob;
    private final boolean canProceed;
    /**
     * The item that the check was made for, when the caller names it.
     */
    @Setter
    @Accessors(chain = true)
    private Identifiable checkedItem;

    public OperationCheckResponse(List<? extends Identifiable> blockingItems, Job owningJob, boolean canProceed) {
        // A null list is replaced by an empty one, so callers can iterate the blocking items
        // without a null check.
        this.blockingItems = blockingItems == null ? new ArrayList<>() : blockingItems;
        this.owningJob = owningJob;
        this.canProceed = canProceed;
    }
}
