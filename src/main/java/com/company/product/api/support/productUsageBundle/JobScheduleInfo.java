/*
 * One schedule of a BasicJobInfo; keepBackupFor is a String, and copyOneLatestOnly is a Boolean
 * that may be null.
 */
package com.company.product.api.support.productUsageBundle;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class JobScheduleInfo {

    private String scheduleName;

    private String scheduleType;

    private String keepBackupFor;

    private Boolean copyOneLatestOnly;
}
