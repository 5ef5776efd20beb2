/*
 * Spring service that hands cartridge list queries straight to TapeCartridgeDataMiningDao;
 * filtering, sorting and paging all happen there.
 */
package com.company.product.services.tape.cartridge.mining;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.ListResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lists tape cartridges by filter, sort and page.
 */
@Service
public class TapeCartridgeDataMiningService {

    /**
     * Field-injected by Spring; it is the service's only state.
     */
    @Autowired
    private TapeCartridgeDataMiningDao tapeCartridgeDataMiningDao;

    /**
     * @return the total count and the page of TapeCartridgeResultTransformer rows
     */
    public ListResult getTapeCartridgesByCriteria(Filter filter) {
        return tapeCartridgeDataMiningDao.getTapeCartridgeByFilterCriteria(filter);
    }
}
