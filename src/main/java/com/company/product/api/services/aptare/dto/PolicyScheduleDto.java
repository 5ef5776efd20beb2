/*
 * @NoArgsConstructor and @AllArgsConstructor allow both chained setting and new
 * PolicyScheduleDto(scheduleName, displayName); the argument order follows field order, so
 * reordering the fields changes that constructor.
 */
package com.company.product.api.services.aptare.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * One schedule of a policy: its name (template id and schedule type) and the type to show.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class PolicyScheduleDto {

    private String scheduleName;
    private String displayName;
}
