/*
 * Collects discovery item ids during a run in the order they were first added, ignoring
 * duplicates, for use once the run is over.
 */
package com.company.product.services.job.run.jobRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Work that the job run collects for after the run: the discovery items whose inventory must be
 * updated once the job has finished. The set is synchronized, since job object runners add to it
 * from their own threads.
 */
public class PostRunActions {

    /**
     * The getter hands out this very set; per Collections.synchronizedSet, any iteration over it
     * must be done while synchronized on the set.
     */
    private final Collection<String> diToUpdate = Collections.synchronizedSet(new LinkedHashSet<>());

    public Collection<String> getDiToUpdate() {
        return diToUpdate;
    }
}
