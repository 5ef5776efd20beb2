/*
 * A mutable request bean whose Lombok chained setters each return the instance, so a request can
 * be built in one expression. The booleans default to false, so the current placement and the
 * schedules are skipped unless they are set. The job, vid, filter and callback default to null.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.core.closure.ExecuteClosure2;
import com.company.product.services.job.management.core.model.Job;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Checks whether a job refers to an item, among its sources, targets or both (filter). The current
 * placement and the schedules are looked at only when asked. The callback, when set, decides for
 * a list of VIDs the job uses whether one of them stands for the item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CheckJobContainsReferencesRequest {
    private Job job;
    private String vid;
    private boolean includeCurrentInfo;
    private boolean includeScheduleInfo;
    private Job.FILTER_TYPE filter;
    private ExecuteClosure2<Collection<String>> callback;
}
