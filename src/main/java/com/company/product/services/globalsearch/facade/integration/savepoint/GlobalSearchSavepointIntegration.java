/*
 * Serves the savepoint category of global search: a name search passed to
 * GlobalSearchSavepointService, and a detail view for one savepoint named by a vid. getDetail
 * loads the savepoint, finds its backup object, and fills either repository data (with its storage
 * type) or tape cartridge data. It chooses by whether the object has a repository. It then builds
 * the savepoint DTO from the object's accessibility, the current time and that storage type. The
 * removal validation takes this DTO, so it must run after the conversion. All reads share one
 * read-only transaction, and any failure reaches callers as GlobalSearchServiceException.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.savepoint.SavepointDetailResponse;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.dto.Pair;
import com.company.product.services.backup.facade.BackupDtoConverter;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryIntegration;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.JobDtoConversionService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.facade.TapeCartridgeDtoConverter;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GlobalSearchSavepointIntegration implements GlobalSearchCategoryIntegration {

    @Autowired
    private GlobalSearchSavepointService globalSearchSavepointService;
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private BackupDtoConverter backupDtoConverter;
    @Autowired
    private TapeCartridgeDtoConverter tapeCartridgeDtoConverter;
    @Autowired
    private TapeCartridgeService tapeCartridgeService;
    @Autowired
    private JobDtoConversionService jobDtoConversionService;

    // region Item

    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public List<ItemDto> search(String searchText, int limit) throws GlobalSearchServiceException {
        try {
            return globalSearchSavepointService.searchByName(searchText, limit);
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    // endregion

    // region Detail

    @Transactional(readOnly = true)
    @Secured("PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY")
    @Override
    public SavepointDetailResponse getDetail(String vid, @N Integer clientTimeOffsetToUtc) throws GlobalSearchServiceException {
        try {
            Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
            // Only the numeric id from the vid is used; its type part is not read.
            Savepoint savepoint = gr.get(Savepoint.class, pair.getTwo());
            // The backup object is found through the savepoint by BackupObjectService, not loaded
            // by id.
            BackupObject backupObject = backupObjectService.getBackupObject(savepoint);
            BackupRepositoryDto brDto = null;
            TapeCartridgeDto tcDto = null;
            BackupRepository br = backupObject.getRepository();
            // Stays null for an object with no repository, and is then passed on as null to the
            // storage type conversion below.
            BackupRepository.DATA_STORAGE_TYPE dataStorageType = null;
            // With a repository, only the repository DTO and storage type are filled. Without one,
            // only the last tape cartridge for the object is converted. Either way, one of brDto
            // and tcDto stays null.
            if (br != null) {
                brDto = backupDtoConverter.toDto(br, DatetimeUtils.getCurrentDatetime());
                dataStorageType = br.getDataStorageType();
            } else {
                tcDto = tapeCartridgeDtoConverter.toDto(tapeCartridgeService.getLastCartridgeByBo(backupObject));
            }
            // Convert to dto.
            SavepointDto dto = jobDtoConversionService.create(savepoint, backupObject.isAccessible(), DatetimeUtils.getCurrentDatetime(), DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, dataStorageType));
            // Validate savepoint removal.
            backupObjectService.validateSavepointRemoval(backupObject, savepoint, dto);
            // Whichever of the repository and cartridge DTOs was not filled goes into the response
            // as null, next to the converted backup object.
            return new SavepointDetailResponse()
                    .setSavepoint(dto)
                    .setBackupRepository(brDto)
                    .setTapeCartridge(tcDto)
                    .setBackupObject(backupDtoConverter.toDto(backupObject));
        } catch (Throwable t) {
            throw new GlobalSearchServiceException(t);
        }
    }

    // endregion
}
