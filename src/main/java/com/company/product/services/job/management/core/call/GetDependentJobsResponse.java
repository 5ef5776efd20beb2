/*
 * An immutable result made of two parallel lists, built by Lombok's constructor with the VIDs
 * first and the jobs second. empty() gives two new, modifiable lists, so pairs can still be added
 * to them.
 */
package com.company.product.services.job.management.core.call;

import com.company.product.services.job.management.core.model.Job;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The jobs that refer to the items asked for, and the items they refer to, pair by pair: entry i
 * of one list goes with entry i of the other.
 */
@AllArgsConstructor
@Getter
public class GetDependentJobsResponse {
    private final List<String> blockingVidList;
    private final List<Job> blockingJobs;

    public static GetDependentJobsResponse empty() {
        return new GetDependentJobsResponse(new ArrayList<>(), new ArrayList<>());
    }
}
