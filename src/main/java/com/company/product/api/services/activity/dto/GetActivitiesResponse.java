/*
 * The two totals are held apart from the list, so they need not match its size.
 */
package com.company.product.api.services.activity.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A page of activities with the totals of the running and the finished ones.
 */
@Data
@Accessors(chain = true)
public class GetActivitiesResponse {

    private long totalCurrents;
    private long totalPasts;
    private List<ActivityListItemDto> activities;
}
