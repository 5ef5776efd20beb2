package com.company.product.api.services.job.summary.dto;

import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A step of a site recovery job as the job summary shows it.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SiteRecoveryActionInfoDto extends SiteRecoveryActionDto {
}
