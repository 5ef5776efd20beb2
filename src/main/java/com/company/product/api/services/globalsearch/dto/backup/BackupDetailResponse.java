/*
 * Gives the detail of a backup hit, one of the AbstractDetailResponse subtypes that getDetail can
 * return. It pairs the backup object with a GlobalSearchBackupObjectDto that holds the savepoint
 * count and the latest date, and it lists the jobs as JobItemDto. backupRepository and
 * tapeCartridge are separate nullable references, so a reader has to handle either one being null.
 */
package com.company.product.api.services.globalsearch.dto.backup;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found backup: its jobs, the backup, and its repository or, without one, its
 * latest tape cartridge.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class BackupDetailResponse extends AbstractDetailResponse {

    private List<JobItemDto> jobs;
    private BackupObjectDto backupObject;
    private GlobalSearchBackupObjectDto gsBackupObject;
    private BackupRepositoryDto backupRepository;
    private TapeCartridgeDto tapeCartridge;
}
