/*
 * Status returned by getRecoveryStatus: state, title, description and a progress value that stays
 * null until set.
 */
package com.company.product.api.hypervisors.physical.bmr.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RecoveryStatusDto {

    private String state;

    private Integer progress;

    private String description;

    private String title;
}
