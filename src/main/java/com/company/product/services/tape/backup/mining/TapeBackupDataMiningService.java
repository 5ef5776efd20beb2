/*
 * Spring service that hands tape backup list queries straight to TapeBackupDataMiningDao; it adds
 * no filtering, sorting or paging of its own, so the query rules live in the DAO.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lists the backup objects kept on tape by filter, sort and page.
 */
@Service
public class TapeBackupDataMiningService {

    /**
     * Field-injected by Spring; it is the only state the service holds.
     */
    @Autowired
    private TapeBackupDataMiningDao tapeBackupDataMiningDao;

    /**
     * @return the total count and the page of TapeBackupResultTransformer rows
     */
    public ListResult getBackupObjectsByFilterCriteria(Filter filter) {
        return tapeBackupDataMiningDao.getTapeBackupObjectByFilterCriteria(filter);
    }
}
