/*
 * Carries the agenda records gathered in one tenant collection round, plus the entries that may be
 * deleted, and reports sizes and limits through the multiple-collection interface. One limit value
 * serves as both the total and the per-batch limit.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedMultiple;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class TenantAgendaCollectedData implements TenantDataCollectedMultiple {

    /**
     * The empty-list start value is always replaced by the constructor argument, so this field can
     * end up null.
     */
    @Getter
    private List<TenantAgendaCollectInfo> tenantAgendaCollectList = new ArrayList<>(0);
    @Getter
    private int limit;
    @Getter
    private List<TenantAgendaDeletableInfo> tenantAgendaDeletableInfoList;

    public TenantAgendaCollectedData(List<TenantAgendaCollectInfo> tenantAgendaCollectList, int limit,
                                     List<TenantAgendaDeletableInfo> tenantAgendaDeletableInfoList) {
        this.tenantAgendaCollectList = tenantAgendaCollectList;
        this.limit = limit;
        this.tenantAgendaDeletableInfoList = tenantAgendaDeletableInfoList;
    }

    /**
     * A null list counts as zero new records rather than failing.
     */
    @Override
    public int getNewRecordSize() {
        return tenantAgendaCollectList != null ? tenantAgendaCollectList.size() : 0;
    }

    /**
     * Returns the same limit as getCurrentBatchLimit, so a round is treated as a single batch.
     */
    @Override
    public int getTotalLimitCollect() {
        return limit;
    }

    @Override
    public int getCurrentBatchLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "TenantAgendaCollectedData{newRecordSize=" + getNewRecordSize() + ", limit=" + limit + '}';
    }

    /**
     * Gives an empty string for a null list, and a formatted listing of every collected record
     * otherwise.
     */
    @Override
    public String dumpData() {
        return tenantAgendaCollectList == null ? "" : CollectionUtils.toPrettyString(tenantAgendaCollectList);
    }
}
