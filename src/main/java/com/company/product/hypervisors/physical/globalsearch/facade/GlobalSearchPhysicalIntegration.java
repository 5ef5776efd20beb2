/*
 * The protected and unprotected query builders each create an ItemQuery. ItemQuery turns the
 * search text into one SQL string per ITEMS row, through
 * buildSqlQueryFindVmsByBackupOrReplicationJobs inherited from GlobalSearchCategoryQuery, with the
 * physical hypervisor type. The two builders differ only in the flag they pass through. A detail
 * lookup lists the jobs that use the vid. Replica lookups always fail, and sub-types are left
 * empty.
 */
package com.company.product.hypervisors.physical.globalsearch.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.globalsearch.dto.ItemDto;
import com.company.product.api.services.globalsearch.dto.protecteditem.ProtectedItemDetailResponse;
import com.company.product.api.services.globalsearch.dto.replica.ReplicaDetailResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.globalsearch.facade.GlobalSearchServiceException;
import com.company.product.services.globalsearch.facade.integration.GlobalSearchHypervisorIntegration;
import com.company.product.services.globalsearch.facade.integration.protecteditem.GlobalSearchProtectedItemService;
import com.company.product.services.globalsearch.facade.query.search.GlobalSearchCategoryQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Physical machine integration for global search: the queries over the physical machines and the
 * jobs of a found machine. Physical machines have no replicas.
 */
@Service
public class GlobalSearchPhysicalIntegration implements GlobalSearchHypervisorIntegration {

    /**
     * Table name and vid type of each kind of item searched.
     */
    private static final String[][] ITEMS = {
            {"physical_Machines", ApiConstants.PHYSICAL_TYPE.PM.toString()}
    };

    @Autowired
    private GlobalSearchProtectedItemService globalSearchProtectedItemService;

    @Override
    public List<String> buildProtectedItemQuery(String searchText) {
        // true selects the query for items that a job protects.
        return new ItemQuery(true).buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildUnprotectedItemQuery(String searchText) {
        return new ItemQuery(false).buildSqlQueries(searchText);
    }

    @Override
    public List<String> buildReplicaQuery(String searchText) {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public ProtectedItemDetailResponse getProtectedItemDetail(String vid) throws GlobalSearchServiceException {
        try {
            // Jobs that use the vid as either source or target are listed; no other detail is
            // filled in.
            return new ProtectedItemDetailResponse().setJobs(globalSearchProtectedItemService.getJobsUseProtectedItemAsEitherSourceOrTarget(vid));
        } catch (Throwable t) {
            // Every failure, runtime ones included, reaches the caller only as
            // GlobalSearchServiceException.
            throw new GlobalSearchServiceException(t);
        }
    }

    @Override
    public ReplicaDetailResponse getReplicaDetail(Long id) throws GlobalSearchServiceException {
        // Always throws, whatever the id, with FeatureNotSupportedException as the cause.
        throw new GlobalSearchServiceException(new FeatureNotSupportedException());
    }

    @Override
    public String getSubTypeString(Object subType) {
        // Returns null for every sub-type.
        return null;
    }

    @Override
    public void updateSubTypeItem(ItemDto item) {
        // Physical items have no sub-type.
    }

    /**
     * The items that a backup job protects, or those that none protects.
     */
    private static class ItemQuery implements GlobalSearchCategoryQuery {

        /**
         * The flag is passed unchanged as the last query argument and picks the protected or
         * unprotected form.
         */
        private final boolean isProtected;

        ItemQuery(boolean isProtected) {
            this.isProtected = isProtected;
        }

        @Override
        public List<String> buildSqlQueries(String searchText) {
            List<String> queries = new ArrayList<>();
            // ITEMS has one row, so the list holds exactly one query; each row added to ITEMS adds
            // one more. For any searchText, that query covers physical_Machines with vid type PM.
            for (String[] item : ITEMS) {
                queries.add(buildSqlQueryFindVmsByBackupOrReplicationJobs(item[0], item[1],
                        ApiConstants.HvType.PHYSICAL.toString(), searchText, null, isProtected));
            }
            return queries;
        }
    }
}
