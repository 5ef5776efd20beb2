/*
 * Builds the native SQL that one hypervisor integration adds to a global search category: a select
 * of id, name, type and hvtype from one table. The two helper defaults differ only in the
 * sub-query that lists protected ids. One reads the job objects of backup, replication and
 * file-level jobs, the other the job source infos of backup and replication jobs only. Both pass
 * that sub-query to buildSqlQuery, which turns it into an in or not in filter, so protected and
 * unprotected categories share one skeleton. The search text itself is never written into the SQL;
 * only the :searchText placeholder is added, for a later bind.
 */
package com.company.product.services.globalsearch.facade.query.search;

import com.company.product.api.constants.ApiConstants;
import com.company.product.constants.CommonConstants;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The SQL queries one hypervisor kind adds to a category of the global search. Every query selects
 * the columns id, name, type and hvtype; a query whose search text is not empty filters the names
 * by the :searchText parameter, a lowercase SQL LIKE pattern.
 */
public interface GlobalSearchCategoryQuery {

    /**
     * The job types whose sources count as protected.
     */
    String PROTECTING_JOB_TYPES = ApiConstants.JOB_TYPE.BACKUP.ordinal() + ", " + ApiConstants.JOB_TYPE.REPLICATION.ordinal();

    /**
     * An implementation may return several texts; each is later parenthesised and united with the
     * others, so every text must give the same four columns in the same order.
     */
    List<String> buildSqlQueries(String searchText);

    /**
     * The VMs of the table that a backup, replication or file-level job has among its job objects
     * (isProtected), or that none has. A VM is a job object's source when the source vid is the
     * type, a dash and the VM's id.
     */
    default String buildSqlQueryFindVmsByBackupOrReplicationJobs(String tableName, String type, String hvType, String searchText,
                                                                  String additionalFilter, boolean isProtected) {
        // A source vid is the type, a dash and the numeric id, so stripping the prefix and casting
        // gives the id; for type vm and SourceVid vm-42 the sub-query yields 42. The like filter
        // keeps other types out before the cast, and a row whose job is missing has a null type
        // and fails the in filter.
        String sources = "select cast(replace(jo.SourceVid, '" + type + "-', '') as bigint)"
                + " from " + CommonConstants.TABLE_JOB_OBJECT + " jo left join Jobs j on jo.JobId = j.Id"
                + " where jo.SourceVid like '" + type + "-%'"
                + " and j.Type in (" + PROTECTING_JOB_TYPES + ", " + ApiConstants.JOB_TYPE.FILE_LEVEL.ordinal() + ")";
        return buildSqlQuery(tableName, type, hvType, searchText, additionalFilter, isProtected, sources);
    }

    /**
     * The items (containers such as hosts or clusters) of the table that a backup or replication
     * job has among its sources (isProtected), or that none has.
     */
    default String buildSqlQueryFindItemsByBackupOrReplicationJobs(String tableName, String type, String hvType, String searchText,
                                                                    String additionalFilter, boolean isProtected) {
        // Same id extraction as for VMs, but over job source infos and without file-level jobs, so
        // an item picked only by a file-level job counts as unprotected here.
        String sources = "select cast(replace(jsi.SourceVid, '" + type + "-', '') as bigint)"
                + " from " + CommonConstants.TABLE_JOB_SOURCE_INFO + " jsi left join Jobs j on jsi.JobId = j.Id"
                + " where jsi.SourceVid like '" + type + "-%'"
                + " and j.Type in (" + PROTECTING_JOB_TYPES + ")";
        return buildSqlQuery(tableName, type, hvType, searchText, additionalFilter, isProtected, sources);
    }

    /**
     * type and hvType become constant columns, so rows from different tables stay distinguishable
     * once the integration queries are united.
     */
    default String buildSqlQuery(String tableName, String type, String hvType, String searchText, String additionalFilter,
                                 boolean isProtected, String sources) {
        // A false isProtected inserts not, so the same sources sub-query selects the complement;
        // the name is cast to varchar so every united part gives it as the same type.
        String sql = " select t.id as id, cast(t.name as varchar) as name, '" + type + "' as type, '" + hvType + "' as hvtype"
                + " from " + tableName + " as t"
                + " where t.id " + (isProtected ? "" : "not ") + "in (" + sources + ")";
        // additionalFilter is raw SQL appended as is and may use the alias t; null or empty adds
        // nothing.
        if (!StringUtils.isEmpty(additionalFilter)) {
            sql += " and " + additionalFilter;
        }
        // getHypervisorResults binds the parameter under the same non-empty check, so the two
        // checks must stay in step or the query has an unbound or missing parameter.
        if (!StringUtils.isEmpty(searchText)) {
            sql += " and lower(t.name) like :searchText";
        }
        return sql;
    }
}
