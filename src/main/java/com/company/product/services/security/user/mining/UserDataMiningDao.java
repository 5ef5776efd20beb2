/*
 * Queries users with Hibernate Criteria for a filtered, paged user list. The count and the list
 * both start from the same criteria builder. It joins the AD group, role, two-factor info and
 * tenant, drops deleted and system users, and adds one restriction per filter set on the request,
 * all combined with AND. The list query then projects flat columns into UserInfoDto, pages by
 * start and count, and may order by a resolved sort column. The count query only sets a row-count
 * projection.
 */
package com.company.product.services.security.user.mining;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.authentication.user.model.UserFilter;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.security.user.mining.call.GetUserListRequest;
import com.company.product.services.security.user.mining.dto.UserInfoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserDataMiningDao {

    @Autowired protected SessionFactory sessionFactory;

    /**
     * Default passed along with the requested sort name when the sort column is resolved.
     */
    private static final String DEFAULT_SORT_COLUMN = UserFilter.USERNAME.getField();


    @SuppressWarnings("unchecked")
    public int countUsersByCriteria(GetUserListRequest request) {
        // The role tenant join is skipped because a row count never reads the role tenant name.
        Criteria criteria = createCriteria(request, false);
        criteria.setProjection(Projections.rowCount());
        // The row count comes back as a Long and is narrowed to int.
        return ((Long) criteria.uniqueResult()).intValue();
    }

    @SuppressWarnings("unchecked")
    public List<UserInfoDto> getUsersByCriteria(GetUserListRequest request) {
        // The role tenant join is needed because the projection reads roleTenant.name. The
        // projected paths use the aliases created by the builder, and each value is mapped by
        // alias onto a UserInfoDto property, for example role.name into roleName. Results are
        // read-only and limited to count rows starting at start.
        Criteria criteria = createCriteria(request, true);

        // add projections for the user only.
        criteria.setProjection(
                Projections.projectionList()
                        .add(Projections.property("id"), "id")
                        .add(Projections.property("login"), "username")
                        .add(Projections.property("isAdministrator"), "isAdministrator")
                        .add(Projections.property("fullName"), "name")
                        .add(Projections.property("type"), "userType")
                        .add(Projections.property("state"), "state")
                        .add(Projections.property("role.name"), "roleName")
                        .add(Projections.property("role.id"), "roleId")
                        .add(Projections.property("role.tenantType"), "roleTenantType")
                        .add(Projections.property("roleTenant.name"), "roleTenantName")
                        .add(Projections.property("adGroup.descriptiveName"), "adGroupName")
                        .add(Projections.property("adGroup.state"), "adGroupState")
                        .add(Projections.property("tenant.uuid"), "tenantUuid")
                        .add(Projections.property("tenant.id"), "tenantId")
                        .add(Projections.property("tenant.name"), "tenantName"))
                .setResultTransformer(Transformers.aliasToBean(UserInfoDto.class))
                .setMaxResults(request.getCount())
                .setFirstResult(request.getStart())
                .setReadOnly(true);


        // sorting
        if (request.getSortColumnName() != null) {
            // The requested name is resolved against the UserFilter sortable map, with the
            // username field as default, and only the resolved name reaches the order clause.
            // Without a sort column no order is added.
            String requested = request.getSortColumnName();
            String safeSortColumn = FilterUtils
                    .validateAndResolveSortColumn(UserFilter.getSortableMap(),
                            requested, DEFAULT_SORT_COLUMN);

            criteria.addOrder(request.isSortAsc() ? Order.asc(safeSortColumn)
                    : Order.desc(safeSortColumn));
        }

        return criteria.list();
    }

    /**
     * Restrictions on users and add joins where needed and handle tenant filtering and other filtering criterias. The
     * created criteria can be used on its own to query for users or can be decorated more with projections, etc...
     * based on the use case.
     */
    private Criteria createCriteria(GetUserListRequest request, boolean joinTenantOfRole) {

        // Role and twoFaInfo are inner joins, so users lacking either are left out of both the
        // count and the list. The adGroup outer join keeps users without a group.
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(User.class)
                .createAlias("adGroup", "adGroup", JoinType.LEFT_OUTER_JOIN)
                .createAlias("role", "role", JoinType.INNER_JOIN)
                .createAlias("twoFaInfo", "twoFaInfo", JoinType.INNER_JOIN);

        if (joinTenantOfRole) {
            // The outer join keeps users whose role has no tenant.
            criteria.createAlias("role.tenant", "roleTenant", JoinType.LEFT_OUTER_JOIN);
        }
        // The tenant outer join keeps users without a tenant, while deleted and system users are
        // excluded from every query.
        criteria.createAlias("tenant", "tenant", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.ne("state", User.STATE.DELETED))
                .add(Restrictions.ne("type", User.TYPE.SYSTEM));


        // START tenant criteria
        if (!Objects.isNull(request.getTid())) {
            // A tid of "0" selects users with no tenant; any other value must equal the tenant
            // uuid exactly.
            if (request.getTid().equals("0")) {
                criteria.add(Restrictions.isNull("tenant.uuid"));
            } else {
                criteria.add(Restrictions.eq("tenant.uuid", request.getTid()));
            }
        }
        // END tenant criteria

        if (!Objects.isNull(request.getAll())) {
            List<Criterion> ress = new ArrayList<>();
            // The free-text term matches case-insensitively anywhere in login, full name or email,
            // with the three OR-ed together; for example "ann" matches a login of "Joanna".
            ress.add(Restrictions.ilike("login", request.getAll(), MatchMode.ANYWHERE));
            ress.add(Restrictions.ilike("fullName", request.getAll(), MatchMode.ANYWHERE));
            ress.add(Restrictions.ilike("email", request.getAll(), MatchMode.ANYWHERE));
            criteria.add(Restrictions.or(ress.toArray(new Criterion[0])));
        }

        // Each field filter is a separate case-insensitive substring match, ANDed with the others
        // and with the free-text term.
        if (!Objects.isNull(request.getName())) {
            criteria.add(Restrictions.ilike("fullName", request.getName(), MatchMode.ANYWHERE));
        }

        if (!Objects.isNull(request.getUsername())) {
            criteria.add(Restrictions.ilike("login", request.getUsername(), MatchMode.ANYWHERE));
        }
        if (!Objects.isNull(request.getEmail())) {
            criteria.add(Restrictions.ilike("email", request.getEmail(), MatchMode.ANYWHERE));
        }

        if (CollectionUtils.isNotEmpty(request.getRoldIds())) {
            // A null or empty role id list adds no role filter.
            criteria.add(Restrictions.in("role.id", request.getRoldIds()));
        }
        if (!Objects.isNull(request.getGroupId()) || request.isLocalUser()) {
            // localUser takes precedence over groupId: it excludes Active Directory users and
            // ignores any group id.
            if (request.isLocalUser()) {
                criteria.add(Restrictions.ne("type", User.TYPE.ACTIVE_DIRECTORY));
            } else {
                // Otherwise only users of that AD group match, so users with no group drop out.
                criteria.add(Restrictions.eq("adGroup.id", request.getGroupId()));
            }
        }
        if (CollectionUtils.isNotEmpty(request.getStates())) {
            // Null or empty states add no filter, so every state except deleted is returned.
            criteria.add(Restrictions.in("state", request.getStates()));
        }

        // Returned without projection, paging or order, so each caller adds its own.
        return criteria;
    }

}
