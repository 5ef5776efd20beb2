/*
 * Pairs a day's DateTime with a boxed Long size that stays null until set.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Size of the backups of one day.
 */
@Data
@Accessors(chain = true)
public class DailyBackupSizeBasicInfoDto {

    private DateTime date;

    private Long size;
}
