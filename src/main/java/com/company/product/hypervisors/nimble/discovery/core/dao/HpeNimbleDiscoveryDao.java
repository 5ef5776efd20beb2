/*
 * Counts HPE Nimble discovery items inside a read-only transaction, querying through the shared
 * resolver.
 */
package com.company.product.hypervisors.nimble.discovery.core.dao;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleStateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class HpeNimbleDiscoveryDao {

    @Autowired
    private GenericResolver gr;

    /**
     * Items whose creation has gone through, i.e. whose first discovery no longer is pending.
     */
    @Transactional(readOnly = true)
    public long getDiscoveredItemCount() {
        // Only NONE and CHANGE_PENDING are given as values for stateInfo.changeStatus, reached
        // through the stateInfo alias; CREATE_PENDING, which create sets, is not among them, and
        // changeDiscoveryItemState sets NONE after an OK refresh.
        return gr.getInstanceCount(HpeNimbleDiscoveryItem.class, Restriction.withAlias("stateInfo"),
                "stateInfo.changeStatus", Arrays.asList(
                        HpeNimbleStateInfo.CHANGE_STATUS.NONE, HpeNimbleStateInfo.CHANGE_STATUS.CHANGE_PENDING));
    }
}
