/*
 * Runs the savepoint name search with the SELF_BACKUP source type always excluded, passing the
 * text and limit on to GlobalSearchSavepointDao.
 */
package com.company.product.services.globalsearch.facade.integration.savepoint;

import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchSavepointService {

    @Autowired
    private GlobalSearchSavepointDao globalSearchSavepointDao;

    public List<ItemDto> searchByName(String name, int limit) throws GlobalSearchServiceException {
        try {
            // For a search of "db" with limit 10, the DAO receives ("db", [SELF_BACKUP], 10); the
            // list is immutable.
            List<BackupObject.SOURCE_TYPE> excludedSourceTypes = Collections.singletonList(BackupObject.SOURCE_TYPE.SELF_BACKUP);
            return globalSearchSavepointDao.searchByName(name, excludedSourceTypes, limit);
        } catch (Throwable t) {
            // The DAO already throws GlobalSearchServiceException, so such a failure is caught
            // here and wrapped once more as the cause of a new one.
            throw new GlobalSearchServiceException(t);
        }
    }

}
