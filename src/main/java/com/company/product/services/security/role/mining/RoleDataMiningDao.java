/*
 * Builds and runs read-only HQL queries that list roles with their tenant and the number of users
 * not in the deleted state, filtered, grouped per role, sorted and paged. getRoles and countRoles
 * both go through createQuery, which gathers WHERE and HAVING fragments as strings and their
 * values in a parameter map, then binds every map entry by name. countRoles reuses the same
 * filters with an id-only select, so its count matches the rows getRoles pages through.
 * getRolesForUserFilter is separate, a Criteria query returning only id, name, tenant type and
 * tenant name.
 */
package com.company.product.services.security.role.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.role.core.model.RoleFilter;
import com.company.product.services.security.role.mining.call.GetRoleListRequest;
import com.company.product.services.security.role.mining.dto.RoleBasicDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class RoleDataMiningDao {
    /**
     * Selecting only the id keeps the grouping and HAVING filters of the full query without
     * loading the other columns.
     */
    private static final String HQL_QUERY_COUNT_TEMPLATE = "SELECT DISTINCT role.id ";
    /**
     * Each alias must match a RoleBasicDto property, since aliasToBean fills the DTO by these
     * names; count(user.id) is the per-role total produced by the GROUP BY.
     */
    private static final String HQL_QUERY_SELECT_TEMPLATE = "SELECT DISTINCT role.id as id, role.name as name," +
            " count(user.id) as numberUsers, tenant.name as tenantName , role.tenantType as tenantType," +
            " role.type as type, role.isAdministrator as isAdministrator, role.isActiveDirectConnect as isActiveDirectConnect," +
            " tenant.uuid as tenantUuid, tenant.id as tenantId, role.isDisabledByUnsupportedLicense as isDisabledByUnsupportedLicense ";

    /**
     * The deleted-state test sits in the join's ON clause rather than in WHERE, so a role whose
     * users are all deleted still appears with a count of 0 instead of being dropped; the left
     * joins likewise keep roles with no tenant.
     */
    private static final String FROM_TEMPLATE = "FROM Role as role" +
            " LEFT OUTER JOIN role.tenant as tenant" +
            " LEFT OUTER JOIN role.users as user ON (user.state <> :userDeletedState)";

    private static final String DEFAULT_SORT = "name";
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * Loads the id of each matching grouped role row and returns the list size; paging is not
     * applied here.
     */
    public int countRoles(GetRoleListRequest request){
        Map<String, Object> params = new HashMap<>();
        Query query = createQuery(request, false, params);
        return query.list().size();
    }

    /**
     * Lists every role when tenantUuid is null, otherwise only roles of that tenant plus roles
     * whose tenant type is ALL; the left join leaves tenantName null for roles without a tenant.
     */
    public List<RoleBasicDto> getRolesForUserFilter(String tenantUuid){
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(Role.class)
                .createAlias("tenant", "tenant", JoinType.LEFT_OUTER_JOIN);
        if(tenantUuid != null){
            criteria.add(Restrictions.or(Restrictions.eq("tenant.uuid", tenantUuid),
                                         Restrictions.eq("tenantType", Role.TENANT_TYPE.ALL)));
        }
        criteria.setProjection(
                Projections.projectionList()
                        .add(Projections.property("id"), "id")
                        .add(Projections.property("name"), "name")
                        .add(Projections.property("tenantType"), "tenantType")
                        .add(Projections.property("tenant.name"), "tenantName"))
                .setResultTransformer(Transformers.aliasToBean(RoleBasicDto.class))
                .setReadOnly(true);
        return criteria.list();
    }

    /**
     * Returns one page starting at request.getStart() and holding at most request.getCount() rows,
     * each mapped by alias onto a RoleBasicDto.
     */
    public List<RoleBasicDto> getRoles(GetRoleListRequest request){
        Map<String, Object> params = new HashMap<>();
        Query query = createQuery(request, true, params);
        query.setResultTransformer(Transformers.aliasToBean(RoleBasicDto.class))
                .setMaxResults(request.getCount())
                .setFirstResult(request.getStart());
        return query.list();
    }

    /**
     * forSelect picks the full column list plus ORDER BY, or the bare id list for counting; params
     * is filled here and all its entries are bound before returning.
     */
    private Query createQuery(GetRoleListRequest request, boolean forSelect, Map<String, Object> params){
        StringBuilder queryBuilder = new StringBuilder(forSelect ? HQL_QUERY_SELECT_TEMPLATE : HQL_QUERY_COUNT_TEMPLATE);
        queryBuilder.append(FROM_TEMPLATE);
        List<String> whereClauses = new ArrayList<>();
        // Always bound, because FROM_TEMPLATE refers to :userDeletedState in every query.
        params.put("userDeletedState", User.STATE.DELETED);
        if(!Objects.isNull(request.getRoleName())){
            whereClauses.add("(lower(role.name) LIKE :roleName)");
            // Case-insensitive substring match: a roleName of "Adm" becomes the pattern "%adm%"
            // compared against lower(role.name).
            params.put("roleName", "%" + request.getRoleName().toLowerCase() + "%");
        }
        // A non-empty tids list takes precedence and tid is then ignored; roles without a tenant
        // pass the first clause, and each role's tenant type must also be one derived from the
        // list.
        if(!CollectionUtils.isEmpty(request.getTids())){
            whereClauses.add("(tenant.id is null OR tenant.id IN (SELECT tenant.id FROM role.tenant as tenant WHERE tenant.uuid IN (:tenantUuids))) ");
            params.put("tenantUuids", request.getTids());
            List<Role.TENANT_TYPE> tenantTypes = convertToTenantType(request.getTids());
            whereClauses.add("(role.tenantType IN (:tenantTypes))");
            params.put("tenantTypes", tenantTypes);
        } else if(!Objects.isNull(request.getTid())){
            whereClauses.add("(tenant.id is null OR tenant.id IN (SELECT tenant.id FROM role.tenant as tenant WHERE tenant.uuid = (:tenantUuid))) ");
            params.put("tenantUuid", request.getTid());
            whereClauses.add("(role.tenantType <> :tenantType)");
            params.put("tenantType", Role.TENANT_TYPE.MASTER);
        }
        if (CollectionUtils.isNotEmpty(whereClauses)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(StringUtils.joinWith(" AND ", whereClauses.toArray()));
        }
        // Name, tenant type and tenant name tests are ORed into one parenthesised group, joined by
        // AND to earlier clauses or opening the WHERE when there are none; tenant type and tenant
        // name only count when name is set.
        if(!Objects.isNull(request.getName())) {
            queryBuilder.append(CollectionUtils.isNotEmpty(whereClauses) ? " AND " : " WHERE ");
            queryBuilder.append("((lower(role.name) LIKE :name)");
            params.put("name", "%" + request.getName().toLowerCase() + "%");
            if(!Objects.isNull(request.getTenantType())) {
                queryBuilder.append(" OR (role.tenantType = :requestedTenantType)");
                params.put("requestedTenantType", request.getTenantType());
            }
            if(!Objects.isNull(request.getTenantName())) {
                queryBuilder.append(" OR (lower(tenant.name) LIKE :tenantName)");
                params.put("tenantName", "%" + request.getTenantName().toLowerCase() + "%");
            }
            queryBuilder.append(")");
        }
        queryBuilder.append(" GROUP BY role.id, tenant.name, tenant.uuid, tenant.id ");
        // A value of -1 or less turns a user-count filter off, and an exact count wins over the
        // range; from 2 with to -1 gives only count >= 2.
        if(request.getNumberOfUsers() > -1L){
            queryBuilder.append(" HAVING (count(user.id) = :numberUser) ");
            params.put("numberUser", request.getNumberOfUsers());
        } else if(request.getNumberUserFrom() > -1L || request.getNumberUserTo() > -1L){
            List<String> havingClauses = new ArrayList<>(2);
            if(request.getNumberUserFrom() > -1L){
                havingClauses.add(" (count(user.id) >= :numberUserFrom)");
                params.put("numberUserFrom", request.getNumberUserFrom());
            }
            if(request.getNumberUserTo() > -1L){
                havingClauses.add(" (count(user.id) <= :numberUserTo)");
                params.put("numberUserTo", request.getNumberUserTo());
            }
            queryBuilder.append(" HAVING ");
            queryBuilder.append(StringUtils.joinWith(" AND ", havingClauses.toArray()));
        }
        // Only the select query is sorted; the column is whatever FilterUtils returns for
        // RoleFilter's sortable map, the requested column and the default name, and the direction
        // is DESC unless sortAsc is set.
        if (forSelect) {
            String requestedSort = request != null ? request.getSortColumnName() : null;
            String safeSortColumn = FilterUtils.validateAndResolveSortColumn(RoleFilter.getSortableMap(), requestedSort, DEFAULT_SORT);
            queryBuilder.append(" ORDER BY ").append(safeSortColumn).append(request != null && request.isSortAsc() ? " ASC " : " DESC ");
        }
        Query query = sessionFactory.getCurrentSession()
                .createQuery(queryBuilder.toString());
        query.setReadOnly(true).setCacheable(false);
        // Collection values such as the tenant uuid and tenant type lists go through
        // setParameterList so IN (:name) expands to one value per element; other values bind
        // singly.
        if(!params.isEmpty()){
            for(String key : params.keySet()){
                Object value = params.get(key);
                if(value instanceof Collection) {
                    query.setParameterList(key, (Collection) value);
                } else {
                    query.setParameter(key, value);
                }
            }
        }
        return query;
    }

    /**
     * Maps each tids entry to a tenant type in the same order: "-1" gives ALL, "0" gives MASTER
     * and anything else NORMAL, so ["-1", "abc"] yields [ALL, NORMAL]; duplicates are kept.
     */
    private List<Role.TENANT_TYPE> convertToTenantType(List<String> uuids){
        List<Role.TENANT_TYPE> tenantTypes = new ArrayList<>();
        for(String uuid : uuids){
            switch (uuid){
                case "-1":
                    tenantTypes.add(Role.TENANT_TYPE.ALL);
                    break;
                case "0":
                    tenantTypes.add(Role.TENANT_TYPE.MASTER);
                    break;
                default:
                    tenantTypes.add(Role.TENANT_TYPE.NORMAL);
                    break;
            }
        }
        return tenantTypes;
    }
}
