/*
 * Builds and runs HQL that lists AD groups with their role, tenant, domain state and count of
 * non-deleted users, and also counts the matching groups. Both public methods go through
 * createQuery. It picks a full select or an id-only head, then appends one FROM with joins, WHERE
 * filters, an optional OR search group, GROUP BY, an optional HAVING on user count and, for the
 * list only, ORDER BY. Filter values collect in a map that is bound to named parameters once the
 * text is complete, so every placeholder needs a matching key.
 */
package com.company.product.services.security.ad.adgroup.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.ad.adgroup.core.model.ADGroupFilter;
import com.company.product.services.security.ad.adgroup.mining.call.GetADGroupListRequest;
import com.company.product.services.security.ad.adgroup.mining.dto.ADGroupInfoDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ADGroupDataMiningDao {

    /**
     * Fallback sort path, taken from the NAME constant.
     */
    private static final String DEFAULT_SORT_COLUMN = ADGroupFilter.NAME.getField();

    /**
     * Id-only head used for counting. Rows still pass through GROUP BY and HAVING, so the count
     * reflects the same filters as the list.
     */
    private static final String HQL_QUERY_COUNT_TEMPLATE =
            "SELECT DISTINCT adGroup.id ";

    /**
     * Each alias must match a property of ADGroupInfoDto, because getADGroupsByCriteria maps rows
     * onto that bean by alias name.
     */
    private static final String HQL_QUERY_SELECT_TEMPLATE =
            "SELECT DISTINCT adGroup.id as id, adGroup.descriptiveName as name, adGroup.state as state, " +
                    "count(user.id) as numberUsers, role.id as roleId, role.name as roleName, " +
                    "role.isDisabledByUnsupportedLicense as isRoleDisabledByUnsupportedLicense, role.tenantType as roleTenantType, roleTenant.name as roleTenantName, " +
                    "tenant.uuid as tenantUuid, tenant.id as tenantId, tenant.name as tenantName, adDomain.state as adDomainState ";

    /**
     * The user join is left outer and drops deleted users in its ON clause. A group whose users
     * are all deleted therefore still appears, with numberUsers 0. The :userDeletedState parameter
     * must be bound on every call.
     */
    private static final String FROM_TEMPLATE = "FROM ADGroup as adGroup " +
            "LEFT OUTER JOIN adGroup.adDomain as adDomain " +
            "INNER JOIN adGroup.role as role " +
            "LEFT OUTER JOIN role.tenant as roleTenant " +
            "LEFT OUTER JOIN adGroup.tenant as tenant " +
            "LEFT OUTER JOIN adGroup.users as user ON (user.adGroup = adGroup AND user.state <> :userDeletedState)";

    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The request supplies paging: start is the offset of the first row and count is the page
     * size, both applied after sorting.
     */
    public List<ADGroupInfoDto> getADGroupsByCriteria(final GetADGroupListRequest request) {
        Map<String, Object> params = new HashMap<>();
        Query query = createQuery(request, true, params);
        query.setResultTransformer(Transformers.aliasToBean(ADGroupInfoDto.class))
                .setMaxResults(request.getCount())
                .setFirstResult(request.getStart());
        return query.list();
    }

    /**
     * Runs the unpaged id query and returns how many rows came back, counted in memory.
     */
    public int countADGroups(GetADGroupListRequest request) {
        Map<String, Object> params = new HashMap<>();
        Query query = createQuery(request, false, params);
        return query.list().size();
    }

    private Query createQuery(GetADGroupListRequest request, boolean forSelect, Map<String, Object> params) {
        StringBuilder queryBuilder = new StringBuilder(forSelect ? HQL_QUERY_SELECT_TEMPLATE : HQL_QUERY_COUNT_TEMPLATE);

        queryBuilder.append(FROM_TEMPLATE);

        List<String> whereClauses = new ArrayList<>();

        // With no state in the request, every group except deleted ones is kept. A given state is
        // matched exactly, which is the only way to list deleted groups.
        if (request.getState() == null) {
            whereClauses.add("(adGroup.state <> :state)");
            params.put("state", ADGroup.STATE.DELETED);
        } else {
            whereClauses.add("(adGroup.state = :state)");
            params.put("state", request.getState());
        }

        // Bound unconditionally because FROM_TEMPLATE refers to it whatever filters are set.
        params.put("userDeletedState", User.STATE.DELETED);

        if (!Objects.isNull(request.getTid())) {
            whereClauses.add("(tenant.uuid = :tenantUuid)");
            params.put("tenantUuid", request.getTid());
        }

        // The placeholder and the map key are both spelled roldIds, so they must be changed
        // together.
        if (!CollectionUtils.isEmpty(request.getRoleIds())) {
            whereClauses.add("(role.id IN (:roldIds))");
            params.put("roldIds", request.getRoleIds());
        }

        // "-1" selects all tenants, "0" selects the master tenant (groups without tenant)
        if (!CollectionUtils.isEmpty(request.getTenantIds())) {
            // Example: ["0", "a1"] gives getMaster true and tenantIds [a1], which yields the
            // IN-or-null clause. ["-1", "a1"] adds no tenant clause at all. Any clause added here
            // is ANDed with the tid filter above.
            boolean getALl = request.getTenantIds()
                    .stream()
                    .anyMatch(t -> t.equals("-1"));

            if (!getALl) {
                boolean getMaster = request.getTenantIds()
                        .stream()
                        .anyMatch(t -> t.equals("0"));
                List<String> tenantIds = request.getTenantIds()
                        .stream()
                        .filter(t -> !t.equals("-1") && !t.equals("0"))
                        .collect(Collectors.toList());

                if (getMaster && tenantIds.size() > 0) {
                    whereClauses.add("(tenant.uuid IN (:tenantIds) OR tenant.uuid is null ) ");
                    params.put("tenantIds", tenantIds);
                } else if (getMaster) {
                    whereClauses.add("(tenant.uuid is null ) ");
                } else if (tenantIds.size() > 0) {
                    whereClauses.add("(tenant.uuid IN (:tenantIds))");
                    params.put("tenantIds", tenantIds);
                }
            }
        }

        // Case-insensitive substring match, so a name of "Ops" binds %ops%.
        if (!Objects.isNull(request.getName())) {
            whereClauses.add("(lower(adGroup.descriptiveName) LIKE :name)");
            params.put("name", "%" + request.getName().toLowerCase() + "%");
        }

        // The list always holds at least the state clause, so WHERE is always written and the
        // clauses are joined with AND.
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }

        // This OR group matches any given search term and is ANDed with the clauses above. It
        // binds its own :searchName parameter, separate from :name.
        if (!Objects.isNull(request.getSearchName())) {
            queryBuilder.append(CollectionUtils.isNotEmpty(whereClauses) ? " AND (" : " WHERE (");
            queryBuilder.append("(lower(adGroup.descriptiveName) LIKE :searchName)");
            params.put("searchName", "%" + request.getSearchName().toLowerCase() + "%");

            // Role name, tenant type and tenant name widen the search group only when searchName
            // is set. Without searchName they are ignored.
            if (!Objects.isNull(request.getRoleName())) {
                queryBuilder.append(" OR (lower(role.name) LIKE :roleName)");
                params.put("roleName", "%" + request.getRoleName().toLowerCase() + "%");
            }

            if (!Objects.isNull(request.getTenantType())) {
                queryBuilder.append(" OR (role.tenantType = :tenantType)");
                params.put("tenantType", request.getTenantType());
            }

            if (!Objects.isNull(request.getTenantName())) {
                queryBuilder.append(" OR (lower(tenant.name) LIKE :tenantName)");
                params.put("tenantName", "%" + request.getTenantName().toLowerCase() + "%");
            }
            queryBuilder.append(")");
        }
        // Grouping by the selected non-aggregate columns lets count(user.id) count users per group
        // row.
        queryBuilder.append(" GROUP BY adGroup.id, role.id, role.name, role.tenantType, roleTenant.name, " +
                "tenant.uuid, tenant.id, tenant.name, adDomain.state ");

        // A value of -1 marks an unset bound, and an exact count takes precedence over the range.
        // For example, exact -1, from 2 and to 5 gives HAVING (count >= 2) AND (count <= 5), while
        // a single bound gives a single clause.
        if (request.getNumberOfUsers() > -1) {
            queryBuilder.append(" HAVING (count(user.id) = :numberUser) ");
            params.put("numberUser", request.getNumberOfUsers());
        } else if (request.getNumberUserFrom() > -1 || request.getNumberUserTo() > -1) {
            List<String> havingClauses = new ArrayList<>(2);
            if (request.getNumberUserFrom() > -1) {
                havingClauses.add(" (count(user.id) >= :numberUserFrom)");
                params.put("numberUserFrom", request.getNumberUserFrom());
            }
            if (request.getNumberUserTo() > -1) {
                havingClauses.add(" (count(user.id) <= :numberUserTo)");
                params.put("numberUserTo", request.getNumberUserTo());
            }
            queryBuilder.append(" HAVING ");
            queryBuilder.append(StringUtils.joinWith(" AND ", havingClauses.toArray()));
        }
        // Only the list query is sorted. The requested column goes through FilterUtils with the
        // sortable map and NAME's field as the default, instead of being appended as given.
        if (forSelect) {
            String sortKey = request.getSortColumnName();
            String safeSortColumn = FilterUtils.validateAndResolveSortColumn(
                    ADGroupFilter.getSortableMap(), sortKey, DEFAULT_SORT_COLUMN);
            queryBuilder.append(" ORDER BY ")
                    .append(safeSortColumn)
                    .append(request.isSortAsc() ? " ASC " : " DESC ");
        }

        // getCurrentSession needs a session bound to the current context, such as an open
        // transaction. The query loads entities read-only and bypasses the query cache.
        Query query = sessionFactory.getCurrentSession().createQuery(queryBuilder.toString());
        query.setReadOnly(true).setCacheable(false);

        // Collection values such as role ids and tenant ids are bound with setParameterList so
        // they expand into IN lists. Every other value binds as a single parameter.
        if (!params.isEmpty()) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof Collection) {
                    query.setParameterList(key, (Collection<?>) value);
                } else {
                    query.setParameter(key, value);
                }
            }
        }
        return query;
    }
}
