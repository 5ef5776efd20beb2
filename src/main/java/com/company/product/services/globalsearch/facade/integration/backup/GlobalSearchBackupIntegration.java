/*
 * Serves the backup-object category of global search: a name search passed to the backup search
 * service, and a detail view for one backup object named by a vid. getDetail splits the vid into a
 * pair and uses its numeric id for two things: finding the jobs that use the object as source or
 * target, and loading the object itself. The response holds the converted object, its savepoint
 * count and latest savepoint time, and either repository data or tape cartridge data, depending on
 * whether the object has a repository. Both methods wrap any failure in
 * GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.backup.BackupDetailResponse;
import com.company.product.api.services.globalsearch.dto.backup.GlobalSearchBackupObjectDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchBackupIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchBackupService globalSearchBackupService;
    @Autowired
    private BackupDtoConverter backupDtoConverter;
    @Autowired
    private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    // region Item

    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchBackupService.searchByName(searchText, limit);
        } catch (Throwable t) {
            // Catching Throwable means errors as well as runtime exceptions reach callers only as
            // GlobalSearchServiceException, with the original as cause.
            throw new GlobalSearchServiceException(t);
        }
    }

    // endregion

    // region Detail

    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")
    @Override
    public BackupDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            // fromVid yields a pair whose second part is a Long id; the first part is not read
            // here, so the vid's type is not checked against backup objects.
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            List<JobItemDto> jobs = globalSearchBackupService.getJobsUseBackupAsEitherSourceOrTarget(pair.getTwo());

            BackupObject bo = gr.get(BackupObject.class, pair.getTwo());
            BackupObjectDto boDto = backupDtoConverter.toDto(bo);

            GlobalSearchBackupObjectDto gsBo = new GlobalSearchBackupObjectDto();
            // The recovery point count is the size of the savepoint collection, so an object with
            // 5 savepoints gives recPoints 5.
            gsBo.setRecPoints(bo.getSavepoints().size());
            gsBo.setLastPoint(bo.getLastSavepoint().getCreated());

            BackupRepository br = bo.getRepository();
            BackupRepositoryDto brDto = null;
            TapeCartridgeDto tcDto = null;

            // A backup object with no repository is treated as held on tape, and its last
            // cartridge is converted instead; the repository conversion takes the current datetime
            // as its reference time.
            if (br != null) {
                brDto = backupDtoConverter.toDto(br, DatetimeUtils.getCurrentDatetime());
            } else {
                tcDto = tapeCartridgeDtoConverter.toDto(tapeCartridgeService.getLastCartridgeByBo(bo));
            }

            // The ternaries repeat the branch above, so the response carries only the repository
            // DTO or only the cartridge DTO, never both.
            return new BackupDetailResponse()
                    .setJobs(jobs)
                    .setBackupObject(boDto)
                    .setGsBackupObject(gsBo)
                    .setBackupRepository(br != null ? brDto : null)
                    .setTapeCartridge(br == null ? tcDto : null);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    // endregion
}
