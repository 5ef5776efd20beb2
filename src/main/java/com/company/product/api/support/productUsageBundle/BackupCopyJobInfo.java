/*
 * Groups BasicJobInfo records under one job type string; JobInfo holds one of these.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BackupCopyJobInfo {

    private List<BasicJobInfo> basicJobInfos;

    private String jobType;
}
