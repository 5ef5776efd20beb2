package com.company.product.api.services.job.summary.call;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Page, filter and sort of the job list; the filter names the searched text and the group.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class JobListRequest extends ListRequest {
}
