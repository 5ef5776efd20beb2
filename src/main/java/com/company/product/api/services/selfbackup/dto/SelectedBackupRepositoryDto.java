/*
 * attached is a boxed Boolean, so it may be null as well as true or false. lastSelfBackupDate is a
 * Joda DateTime and may also be null.
 */
package com.company.product.api.services.selfbackup.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A repository that self backups go to, and the date of its last self backup.
 */
@Data
@Accessors(chain = true)
public class SelectedBackupRepositoryDto {

    private Long id;

    private String name;

    private Boolean attached;

    private DateTime lastSelfBackupDate;
}
