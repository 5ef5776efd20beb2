/*
 * Gives the detail of a tape cartridge hit. The cartridge itself is a TapeCartridgeDto under
 * details, the jobs are shared JobItemDto entries, and gsBo holds the savepoint count and latest
 * date. gsBo is the same type that BackupDetailResponse holds as gsBackupObject.
 */
package com.company.product.api.services.globalsearch.dto.tape;

import com.company.product.api.services.globalsearch.dto.AbstractDetailResponse;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The detail of a found tape cartridge: the cartridge, the jobs it blocks and its backups.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class TapeCartridgeDetailResponse extends AbstractDetailResponse {

    private TapeCartridgeDto details;
    private List<JobItemDto> jobs;
    private GlobalSearchBackupObjectDto gsBo;
}
