package com.company.product.services.activity.core.call;

import com.company.product.services.activity.core.model.Activity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One page of activities with the numbers of running and finished activities that match.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListActivitiesResponse {
    private int runningCount;
    private int nonRunningCount;
    private List<Activity> activities;
}
