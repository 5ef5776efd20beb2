/*
 * Both paging fields are ints, so an unset request asks from index 0 with a page size of 0.
 */
package com.company.product.api.services.activity.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A page of the activity list, optionally narrowed by a search phrase.
 */
@Data
@Accessors(chain = true)
public class GetActivitiesRequest {

    private int startIndex;
    private int pageSize;
    private String searchPhrase;
}
