/*
 * Adds jobs and groups to global search under the single JOB_GROUP category by joining two
 * subselects with UNION ALL. Jobs are always restricted to :jobTypes, with or without search text,
 * while groups are filtered by text alone. setExtraParameter therefore has to bind :jobTypes for
 * every query this class builds. convertSubType turns the job type number written into subType
 * back into a Job.TYPE name.
 */
package com.company.product.services.globalsearch.mining.jobgroup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;
import com.company.product.services.globalsearch.mining.GlobalSearchDataMining;
import com.company.product.services.globalsearch.mining.dto.call.GetGlobalDataItemRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;
import org.springframework.stereotype.Service;

@Service
public class GlobalSearchJobGroupMiningIntegration implements GlobalSearchDataMining {
    
    /**
     * to_char with the FM pattern writes the job type as plain digits with no padding, e.g. type 3
     * becomes "3", which convertSubType then parses back into an ordinal.
     */
    private static final String FROM_JOB =
            "(SELECT o.id AS id, CAST(o.name AS VARCHAR) AS name, '" + GlobalSearchConstants.CATEGORY.JOB_GROUP.toString() +
            "' AS category, CAST(o.hvType AS VARCHAR) AS hvType, '' AS uuid, '" + ApiConstants.TYPE.JOB.toString() +
            "' AS type, CAST(to_char(o.type, 'FM"
            + "999999999999999999') AS VARCHAR) AS subType, " +
            "'' AS specificInfo FROM " + "Jobs" + " AS o  ";
    
    /**
     * Groups have no hypervisor or subtype, so hvType is fixed to the NONE ordinal as a literal
     * and subType is empty.
     */
    private static final String FROM_GROUP =
            "(SELECT o.id AS id, o.name AS name, '" + GlobalSearchConstants.CATEGORY.JOB_GROUP.toString() +
            "' AS category, '" + CommonConstants.HvType.NONE.ordinal() +
            "' AS hvType, '' AS uuid, '" + ApiConstants.TYPE.GROUP.toString() +
            "' AS type, '' AS subType, '' AS specificInfo FROM " + "Groups" + " AS o  ";
    
    /**
     * The job type test is repeated in each LIKE branch, so a name match through either pattern
     * still requires an allowed type.
     */
    private static final String WHERE_JOB =
            " WHERE (" +
            "   (lower(o.name) LIKE :searchText" +
            " AND o.type IN (:jobTypes))" +
            "    OR (lower(o.name) LIKE :escapedSearchText ESCAPE '\\'" +
            " AND o.type IN (:jobTypes)))";
    private static final String WHERE_GROUP =
            " WHERE (" +
            "   lower(o.name) LIKE :searchText" +
            "    OR lower(o.name) LIKE :escapedSearchText ESCAPE '\\')";
    
    @Override
    public String buildQuery(String searchText) {
        String query;
        if (StringUtils.isEmpty(searchText)) {
            // Even without search text jobs stay filtered by :jobTypes, while groups are returned
            // unfiltered.
            query = FROM_JOB +
                  " WHERE (o.type in (:jobTypes))" +
                  " ) " +
                  " UNION ALL " +
                  FROM_GROUP +
                  " ) ";
        } else {
            query = FROM_JOB +
                  WHERE_JOB +
                  " ) " +
                  " UNION ALL " +
                  FROM_GROUP +
                  WHERE_GROUP +
                  " ) ";
        }
        
        return query;
    }
    
    @Override
    public String convertSubType(Object type) {
        String result = "";
        try{
            // Example: subType "3" selects Job.TYPE.values()[3]; a group's empty subType throws
            // NumberFormatException and yields "", which is the only exception caught here.
            int index  = Integer.parseInt((String)type);
            result = Job.TYPE.values()[index].toString();
        } catch (NumberFormatException e) {}
        return result;
    }
    
    @Override
    public void setExtraParameter(GetGlobalDataItemRequest request, Query query) {
        List<Job.TYPE> jobTypes = request.getJobTypes();
        if (CollectionUtils.isNotEmpty(jobTypes)) {
            // Ordinals are bound because the query compares them against the stored o.type
            // numbers.
            List<Integer> params = jobTypes.stream().map(item -> item.ordinal()).collect(Collectors.toList());
            query.setParameterList("jobTypes", params);
        }else {
            // no job types selected: bind a value that matches no job
            query.setParameterList("jobTypes", Arrays.asList(-1));
        }
    }
}
