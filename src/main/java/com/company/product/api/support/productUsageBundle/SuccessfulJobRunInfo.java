package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class SuccessfulJobRunInfo {

    private String jobType;

    private String hvType;

    private Integer noOfJobObjects;

    private double backupDataSizeTotal;

    private Long jobRunDurationInMilliseconds;
}
