/*
 * Runs a paged, filtered listing of backup objects that have no backup repository, with per-object
 * tape statistics, as one native SQL query. getTapeBackupObjectByFilterCriteria turns each filter
 * criterion into a WHERE or HAVING fragment through extractRequest and extractSingleRequest, which
 * share one named-parameter map. It then runs the finished query once to count the grouped rows,
 * and again with ORDER BY and paging. Each result row is mapped by column position into a
 * TapeBackupResultTransformer. The sort column comes only from a whitelist, because it is pasted
 * into the SQL text.
 */
package com.company.product.services.tape.backup.mining;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.tape.backup.core.model.TapeBackupObjectFilter;
import com.company.product.services.tape.backup.mining.dto.TapeBackupResultTransformer;
import com.company.product.utils.TransformDataUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.ResultTransformer;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class TapeBackupDataMiningDao {
    /**
     * Used through getCurrentSession, so callers must run inside the transaction opened by the
     * public method.
     */
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Fixed parameter name for the template flag, bound without the running index that other
     * parameters get.
     */
    private static final String IS_VM_TEMPLATE = "IS_VM_TEMPLATE";
    private static final String VMWARE_VM_TEMPLATE = "VMWARE_VM_TEMPLATE";
    private static final String PROXMOX_VM_TEMPLATE = "PROXMOX_VM_TEMPLATE";
    private static final String IS_VM_TEMPLATE_FIELD_NAME = "backupObject.isVmTemplate";
    /**
     * Produces fragments such as "(backupObject.sourceType X :SOURCE_TYPE_0)", where X is the
     * keyword returned by FilterUtils for the criterion type.
     */
    private static final String BASIC_WHERE_PATTERN = "({0} {1} :{2})";

    /**
     * Correlated subquery tied to the outer row by bo.Id = backupObject.id. COUNT ignores nulls
     * from the left joins, so a backup object with savepoints but no tape backups counts 0.
     */
    private static final String SQL_QUERY_COUNT_SAVEPOINT =
            "(SELECT COUNT(DISTINCT(tb.savepointId)) " +
                    "FROM BackupObjects AS bo " +
                    "LEFT JOIN Savepoints AS sp ON bo.id = sp.backupObjectSavepointId " +
                    "LEFT JOIN TapeBackups AS tb ON sp.id = tb.savepointId " +
                    "WHERE bo.backupRepositoryId IS NULL AND bo.Id = backupObject.id " +
                    "GROUP BY bo.Id) AS savepointCount, ";
    /**
     * Same correlation as the savepoint count, but counts the distinct cartridges holding any of
     * the object's tape backups.
     */
    private static final String SQL_QUERY_COUNT_CARTRIDGE =
            "(SELECT COUNT(DISTINCT(tb.TapeCartridgeId)) " +
                    "FROM BackupObjects AS bo " +
                    "LEFT JOIN Savepoints AS sp ON bo.id = sp.backupObjectSavepointId " +
                    "LEFT JOIN TapeBackups AS tb ON sp.id = tb.savepointId " +
                    "WHERE bo.backupRepositoryId IS NULL AND bo.Id = backupObject.id " +
                    "GROUP BY bo.Id) AS tapeCartridgeCount, ";
    /**
     * Column order is part of the contract with runQuery, which reads tuple[0] to tuple[6] by
     * position. The cartridge, location and stats joins only bring those aliases into scope for
     * filter clauses; lastSavepoint is the MAX over all joined savepoint rows.
     */
    private static final String SQL_QUERY_TEMPLATE =
            "SELECT backupObject.Id AS id, " +
                    "backupObject.Name AS name, " +
                    "backupObject.hvType AS hvType, " +
                    "backupObject.sourceType as sourceType, " +
                    SQL_QUERY_COUNT_SAVEPOINT +
                    SQL_QUERY_COUNT_CARTRIDGE +
                    "MAX(savepoints.created) AS lastSavepoint " +
                    "FROM BackupObjects AS backupObject " +
                    "LEFT JOIN Savepoints AS savepoints ON backupObject.Id = savepoints.BackupObjectSavepointId " +
                    "LEFT JOIN TapeBackups AS tapeBackups ON savepoints.Id = tapeBackups.SavepointId " +
                    "LEFT JOIN TapeCartridges AS tapeCartridge ON tapeBackups.TapeCartridgeId = tapeCartridge.Id " +
                    "LEFT JOIN TapeLocations AS tapeLocation ON tapeCartridge.TapeLocationId = tapeLocation.Id " +
                    "LEFT JOIN BackupObjectStats AS stats ON backupObject.backupobjectstatsid = stats.id ";

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public ListResult getTapeBackupObjectByFilterCriteria(Filter filter) {
        StringBuilder queryBuilder = new StringBuilder(SQL_QUERY_TEMPLATE);

        List<String> whereClauses = new ArrayList<>();
        List<String> havingClauses = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();

        // This base clause is always present, so the WHERE branch below always runs and criteria
        // are ANDed onto it.
        whereClauses.add("backupObject.backupRepositoryId is null");

        filter.getCriteria();
        for (FilterCriterion criterion : filter.getCriteria()) {
            extractRequest(criterion, whereClauses, havingClauses, params);
        }

        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // Grouping gives one row per backup object, which is why aggregate filters must go into
        // HAVING and why the count query counts objects.
        queryBuilder.append(" GROUP BY backupObject.id ");

        if (CollectionUtils.isNotEmpty(havingClauses)) {
            queryBuilder.append(" HAVING ");
            queryBuilder.append(StringUtils.joinWith(" AND ", havingClauses.toArray()));
        }

        // Counted before ORDER BY and paging are appended, so the total covers all matches, not
        // just the requested page. A zero total skips the second query.
        int totalCount = getTotalCount(queryBuilder.toString(), params);
        if (totalCount == 0) {
            return new ListResult(0, Collections.emptyList());
        }
        // Only enum field names may become the ORDER BY column, because that column is
        // concatenated into the SQL text rather than bound.
        Set<String> allowedSortFields = buildAllowedSortFields();

        String safeSortColumn = null;
        boolean sortAsc = true;

        if (filter.getSorts() != null && !filter.getSorts().isEmpty()) {
            safeSortColumn = filter.getFirstSortAttribute();
            sortAsc = filter.getFirstSortAscAttribute();

            // A blank or unlisted sort attribute falls back to newest-id-first, the same order
            // used when no sort is given.
            if (StringUtils.isBlank(safeSortColumn) || !allowedSortFields.contains(safeSortColumn)) {
                safeSortColumn = "backupObject.id";
                sortAsc = false;
            }

            // Adding id desc as a second key gives rows with equal sort values a fixed order, so
            // pages do not overlap or skip rows.
            queryBuilder.append(" ORDER BY ").append(safeSortColumn)
                    .append(sortAsc ? " asc " : " desc ")
                    .append(", backupObject.id desc ");
        } else {
            queryBuilder.append(" ORDER BY backupObject.id desc ");
        }

        List<TapeBackupResultTransformer> results = runQuery(queryBuilder.toString(), params, filter.getStart(), filter.getCount());
        return new ListResult(totalCount, results);
    }

    /**
     * Builds the set of sort columns from every TapeBackupObjectFilter constant with a non-blank
     * field. Constants without a field cannot be sorted on.
     */
    private Set<String> buildAllowedSortFields() {
        Set<String> allowed = new HashSet<>();

        for (TapeBackupObjectFilter f : TapeBackupObjectFilter.values()) {
            String field = f.getField();
            if (StringUtils.isNotBlank(field)) {
                allowed.add(field);
            }
        }
        return allowed;
    }


    private void extractRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params) {
        // AND/OR groups are expanded one level only: each inner criterion goes through
        // extractSingleRequest. Inner clauses are joined with the group's operator and wrapped in
        // parentheses, WHERE and HAVING members separately.
        if (criterion.getType() == FilterCriterion.TYPE.AND || criterion.getType() == FilterCriterion.TYPE.OR) {
            List<String> internalWhereClauses = new ArrayList<>();
            List<String> internalHavingClauses = new ArrayList<>();
            for (FilterCriterion internalCriterion : criterion.getCriteria()) {
                extractSingleRequest(internalCriterion, internalWhereClauses, internalHavingClauses, params);
            }

            String operator = criterion.getType() == FilterCriterion.TYPE.AND ? " AND " : " OR ";
            if (!internalWhereClauses.isEmpty()) {
                whereClauses.add("(" + StringUtils.joinWith(operator, internalWhereClauses.toArray()) + ")");
            }
            if (!internalHavingClauses.isEmpty()) {
                havingClauses.add("(" + StringUtils.joinWith(operator, internalHavingClauses.toArray()) + ")");
            }
            return;
        }
        // A plain criterion adds its clauses straight to the top-level lists, where they are later
        // joined with AND.
        extractSingleRequest(criterion, whereClauses, havingClauses, params);
    }

    /**
     * Binds every collected parameter by name and applies the offset and limit before mapping each
     * row.
     */
    private List<TapeBackupResultTransformer> runQuery(String text, Map<String, Object> params, int start, int count) {
        Query query = sessionFactory.getCurrentSession().createSQLQuery(text);
        query.setCacheable(false);

        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }

        query.setFirstResult(start);
        query.setMaxResults(count);

        // hvType and sourceType come back as integers and are mapped back to enums by ordinal, the
        // same encoding the HV_TYPE filter binds. transformList returns the list unchanged.
        return query.setResultTransformer(new ResultTransformer() {
            @Override
            public Object transformTuple(Object[] tuple, String[] aliases) {
                return new TapeBackupResultTransformer()
                        .setId(TransformDataUtils.convertToLongValue(tuple[0]))
                        .setName((String) tuple[1])
                        .setHvType(CommonConstants.HvType.values()[(Integer) tuple[2]])
                        .setSourceType(BackupObject.SOURCE_TYPE.values()[(Integer) tuple[3]])
                        .setSavepointCount(TransformDataUtils.convertToLongValue(tuple[4]))
                        .setTapeCartridgeCount(TransformDataUtils.convertToLongValue(tuple[5]))
                        .setLastSavepoint(TransformDataUtils.convertToDateTimeValue(tuple[6]));
            }

            @Override
            public List transformList(List collection) {
                return collection;
            }
        }).list();
    }


    /**
     * Runs the full grouped query and returns the number of rows it yields, which equals the
     * number of matching backup objects because of the GROUP BY.
     */
    private int getTotalCount(String querySql, Map<String, Object> params) {
        Query query = sessionFactory.getCurrentSession().createSQLQuery(querySql);
        query.setCacheable(false);

        if (!params.isEmpty()) {
            params.forEach(query::setParameter);
        }

        return query.list().size();
    }

    private void extractSingleRequest(FilterCriterion criterion, List<String> whereClauses, List<String> havingClauses, Map<String, Object> params) {
        String fieldName = criterion.getName();
        Object fieldValue = criterion.getValue();
        // The criterion name is used both to look up the filter kind and as the SQL column
        // expression in the clause.
        TapeBackupObjectFilter filterName = TapeBackupObjectFilter.getByValue(fieldName);
        String action = FilterUtils.convertToHqlKeyword(criterion.getType());
        // Parameter names combine the filter enum name with a running index, so two criteria on
        // the same filter each bind their own value.
        String paramName = filterName + "_" + params.size();

        switch (filterName) {
            case NAME:
            case LOCATION_NAME:
            case JOB_NAME:
                // Case-insensitive substring match: a value of "Db" is bound as "%db%", and rows
                // whose column is null never match.
                whereClauses.add(MessageFormat.format("({0} IS NOT NULL AND lower({0}) {1} :{2})", fieldName, action, paramName));
                params.put(paramName, "%" + String.valueOf(fieldValue).toLowerCase() + "%");
                break;
            case HV_TYPE:
                // A template pseudo-value adds two clauses, the hypervisor ordinal and the
                // template flag. Outside a group they are ANDed; inside an OR group they are ORed
                // like any other clause.
                if (VMWARE_VM_TEMPLATE.equals(fieldValue) || PROXMOX_VM_TEMPLATE.equals(fieldValue)) {

                    CommonConstants.HvType hvTypeEnum = VMWARE_VM_TEMPLATE.equals(fieldValue) ? CommonConstants.HvType.VMWARE : CommonConstants.HvType.PROXMOX;
                    whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, paramName));
                    params.put(paramName, hvTypeEnum.ordinal());


                    // The flag clause reuses the criterion's own operator keyword, with the value
                    // true.
                    whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, IS_VM_TEMPLATE_FIELD_NAME, action, IS_VM_TEMPLATE));
                    params.put(IS_VM_TEMPLATE, true);
                } else {
                    whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, paramName));
                    // Any other value must be an exact HvType constant name, otherwise
                    // Enum.valueOf throws IllegalArgumentException. The ordinal is bound because
                    // the column stores ordinals.
                    params.put(paramName, Enum.valueOf(CommonConstants.HvType.class, String.valueOf(fieldValue)).ordinal());
                }
                break;
            case SOURCE_TYPE:
            case LOCATION_ID:
            case TAPE_CARTRIDGE_ID:
                // These values are bound exactly as received, with no conversion.
                whereClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, paramName));
                params.put(paramName, fieldValue);
                break;
            case TAPE_CARTRIDGE_COUNT:
            case SAVEPOINT_COUNT:
            case TOTAL_SIZE:
                // These fields depend on per-object aggregates, which only exist after grouping,
                // so they are filtered in HAVING.
                havingClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, paramName));
                params.put(paramName, fieldValue);
                break;
            case LAST_SAVEPOINT_DATE:
                Object filterValue;
                // Equality on a date matches the whole day: a value at 14:30 becomes a BETWEEN
                // from 00:00:00.000 to 23:59:59.999 of that day. The from_ and to_ prefixes keep
                // the two bounds apart.
                if (FilterCriterion.TYPE.EQ.equals(criterion.getType())) {
                    havingClauses.add(MessageFormat.format(
                            "({0} {1} :from_{2} AND :to_{2})", fieldName,
                            FilterUtils.convertToHqlKeyword(FilterCriterion.TYPE.BETWEEN),
                            paramName));
                    params.put("from_" + paramName, ((DateTime) fieldValue).millisOfDay().withMinimumValue());
                    params.put("to_" + paramName, ((DateTime) fieldValue).millisOfDay().withMaximumValue());
                } else {
                    // "after a day" compares against the end of that day, "on or after a day"
                    // against its start
                    if (FilterCriterion.TYPE.GT.equals(criterion.getType())) {
                        filterValue = ((DateTime) fieldValue).millisOfDay().withMaximumValue();
                    } else if (FilterCriterion.TYPE.GTE.equals(criterion.getType())) {
                        filterValue = ((DateTime) fieldValue).millisOfDay().withMinimumValue();
                    } else {
                        // Operators other than GT and GTE compare against the timestamp exactly as
                        // given.
                        filterValue = fieldValue;
                    }
                    havingClauses.add(MessageFormat.format(BASIC_WHERE_PATTERN, fieldName, action, paramName));
                    params.put(paramName, filterValue);
                }
                break;
            case ENCRYPTION:
            // These filters are accepted but add no clause, so they do not narrow the result.
            case PASSWORD:
                break;
            default:
                // Any filter kind without a case here is rejected instead of being silently
                // ignored.
                throw new FeatureNotSupportedException("unsupported filter: " + filterName);
        }
    }
}
