package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class FailedJobRunInfo {

    private String hvType;

    private List<JobRunErrorInfo> jobRunErrors;

    private String jobType;

    private Integer noOfJobObjects;

    private double backupDataSizeTotal;

    private Long jobRunDurationInMilliseconds;
}
