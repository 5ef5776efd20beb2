/*
 * Shared SQL templates for the hypervisor item categories of global data mining. Implementations
 * pass a table, type prefix, hypervisor type and options into buildQueryFromTemplate. It fills
 * SAMPLE_VMS or SAMPLE_ITEMS through MessageFormat and returns one parenthesized subquery with the
 * columns the DAO's outer select reads. The three abstract methods produce the protected,
 * unprotected and replica variants from a search text.
 */
package com.company.product.services.globalsearch.mining;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.globalsearch.GlobalSearchConstants;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

public interface GlobalSearchHypervisorQueryBuilder {
    String protectedCategory = GlobalSearchConstants.CATEGORY.PROTECTED_ITEM.toString();
    String unProtectedCategory = GlobalSearchConstants.CATEGORY.UNPROTECTED_ITEM.toString();
    String UNION_ALL = " UNION ALL ";
    /**
     * In MessageFormat patterns a doubled single quote yields one literal quote. So ''{0}''
     * renders as a quoted SQL string and '''' as an empty string literal. This template matches
     * ids referenced from JobObjects of backup, replication or file-level jobs.
     */
    String SAMPLE_VMS = "( SELECT t.id AS id, CAST(t.name AS VARCHAR) AS name, ''{0}'' AS category, " +
            "CAST({1} AS VARCHAR) AS hvType,'''' AS uuid, ''{2}'' AS type, {3} AS subtype, " +
            "'''' AS specificInfo FROM {4} AS t " +
            " WHERE  t.id {5} in ( select cast(replace(jo.SourceVid, ''{6}'', '''') as int) as vid " +
            " from JobObjects as jo " +
            " left join Jobs as j on jo.JobId = j.Id " +
            " where jo.SourceVid like ''{7}'' " +
            " and (j.Type = " + ApiConstants.JOB_TYPE.BACKUP.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REPLICATION.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.FILE_LEVEL.ordinal() + ") " +
            " group by vid ) {8} {9})";

    /**
     * Differs from SAMPLE_VMS in reading source ids from JobSourceInfos and in counting only
     * backup and replication jobs.
     */
    String SAMPLE_ITEMS = "( SELECT t.id AS id, CAST(t.name AS VARCHAR) AS name, ''{0}'' AS category, " +
            "CAST({1} AS VARCHAR) AS hvType,'''' AS uuid, ''{2}'' AS type, {3} AS subtype, " +
            "'''' AS specificInfo FROM {4} AS t " +
            " WHERE  t.id {5} in ( select cast(replace(jsi.SourceVid, ''{6}'', '''') as int) as vid " +
            " from JobSourceInfos as jsi " +
            " left join JobObjects as jo on jsi.JobId = jo.JobId" +
            " left join Jobs as j on jsi.JobId = j.Id " +
            " where jsi.SourceVid like ''{7}'' " +
            " and (j.Type = " + ApiConstants.JOB_TYPE.BACKUP.ordinal() + " OR j.Type = " + ApiConstants.JOB_TYPE.REPLICATION.ordinal() + ") " +
            " group by vid ) {8} {9})";

    default String buildQueryFromTemplate(boolean findVms, final String category, final String tableName, final String type,
                                          int hvType, boolean isUsedAsSource, final String searchText) {
        // Uses no sub-type column and no additional filter.
        return buildQueryFromTemplate(findVms, category, tableName, type, hvType, null,
                isUsedAsSource, null, searchText);
    }

    default String buildQueryFromTemplate(boolean findVms, final String category, final String tableName, final String type,
                                          int hvType, final String subColumnName, boolean isUsedAsSource,
                                          final String additionalFilter,  final String searchText) {
        // With no sub-type column, subtype is selected as an empty string literal.
        final String subTypeSelect = !StringUtils.isEmpty(subColumnName) ? subColumnName : "''";
        // With type "vm" and isUsedAsSource true, {5} is empty, giving "t.id in (...)", and false
        // gives "t.id not in (...)". The subquery keeps SourceVid values like "vm-%" and strips
        // "vm-" to leave the numeric id compared with t.id. An additional filter is appended after
        // " and ", and searchText only adds the :searchText placeholder.
        return MessageFormat.format(findVms ? SAMPLE_VMS : SAMPLE_ITEMS,
                category,  hvType, type, subTypeSelect, tableName, isUsedAsSource ? "" : "not", type + "-", type + "-%",
                (!StringUtils.isEmpty(additionalFilter) ? (" and " + additionalFilter) : ""),
                !StringUtils.isEmpty(searchText) ? " and lower(t.name) like :searchText " : "");
    }

    String buildQueryForProtected(final String searchText);

    String buildQueryForUnProtected(final String searchText);

    String buildReplicaQuery(final String searchText);

}
