package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The details of a wait step: the step's own options say how long it waits, so they hold nothing
 * more.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryWaitActionDetailsDto {
}
