/*
 * Finds backups by name through the shared mining search of the backup category. It also lists the
 * jobs that use one backup object: the object is resolved by id, and its vid is passed to the
 * shared job lookup. Both calls go through GlobalSearchCategoryItemService, and the class keeps no
 * state of its own.
 */
package com.company.product.services.globalsearch.facade.integration.backup;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchCategoryItemService;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Backups in the global search: found by name, and the jobs that use a backup as a source or a
 * target.
 */
@Service
public class GlobalSearchBackupService {

    /**
     * Loads entities by class and id; used here to check that the backup object exists and to
     * obtain it for its vid.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private GlobalSearchCategoryItemService globalSearchCategoryItemService;

    public List<ItemDto> searchByName(String searchText, int limit) throws GlobalSearchServiceException {
        return globalSearchCategoryItemService.searchByMining(GlobalSearchConstants.CATEGORY.BACKUP, searchText, limit);
    }

    /**
     * An unknown backup object has no jobs.
     */
    public List<JobItemDto> getJobsUseBackupAsEitherSourceOrTarget(Long backupObjectId) throws GlobalSearchServiceException {
        BackupObject backupObject = gr.get(BackupObject.class, backupObjectId);
        // A missing object yields a new empty list rather than null, so callers can iterate the
        // result without checking.
        if (backupObject == null) {
            return new ArrayList<>();
        }
        // The shared job lookup is keyed by vid, so the entity is converted to its vid form first.
        return globalSearchCategoryItemService.getJobsUseItemAsEitherSourceOrTarget(InventoryTypeService.toVid((Identifiable) backupObject));
    }
}
