/*
 * Gives the detail of a savepoint hit, bundling the savepoint with its backup object and its
 * storage. backupRepository and tapeCartridge are separate nullable references, so a reader has to
 * handle either one being absent.
 */
package com.company.product.api.services.globalsearch.dto.savepoint;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found savepoint, with its backup and where that is stored.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class SavepointDetailResponse extends AbstractDetailResponse {

    private SavepointDto savepoint;
    private BackupObjectDto backupObject;
    private BackupRepositoryDto backupRepository;
    private TapeCartridgeDto tapeCartridge;
}
