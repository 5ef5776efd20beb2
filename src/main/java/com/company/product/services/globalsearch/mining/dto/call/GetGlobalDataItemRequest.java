/*
 * Input to a global search: which categories to search, the text to match, a data filter, and the
 * job types that the job/group integration binds as :jobTypes.
 */
package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.ui.api.filter.DataFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetGlobalDataItemRequest {
    private List<GlobalSearchConstants.CATEGORY> categories;
    private String searchText;
    private DataFilter filter;
    private List<Job.TYPE> jobTypes;
}
