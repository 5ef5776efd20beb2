/*
 * Reads AD groups for logins and purges groups that have been marked isDeleted. Every public
 * method runs as the master tenant inside a transaction, so tenant scoping does not hide groups.
 * The ADGroupReferenceAware beans, collected once by initialize, decide which deleted groups are
 * still in use. removeDeletedGroups therefore needs initialize to have run, because with the empty
 * default list no group counts as referenced.
 */
package com.company.product.services.security.ad.adgroup.core;

import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.initializer.PostInitialize;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.core.integration.ADGroupReferenceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.SpringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Looks up the AD groups that logins use and removes the groups that are gone from their
 * domain. An added group is one that an administrator gave a role.
 */
@Service
public class ADGroupService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterUsersRoles")
    private Alerter alerter;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Starts empty, so nothing counts as referenced until initialize replaces the list.
     */
    private Collection<ADGroupReferenceAware> referenceAwareBeans = Collections.emptyList();

    @PostInitialize
    public void initialize() {
        // Collects every ADGroupReferenceAware bean in the context once the application has
        // started.
        referenceAwareBeans = SpringUtils.getBeansOfType(applicationContext, ADGroupReferenceAware.class);
    }

    /**
     * The group with the security id; a group of an enabled domain is preferred over one of a
     * disabled domain holding the same directory.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public ADGroup getGroupBySid(String sid) {
        // A null sid gives null without a query.
        if (sid == null) {
            return null;
        }
        // Groups flagged isDeleted are skipped, so a group gone from its domain is never found.
        List<ADGroup> groups = gr.getMultipleByAttribute(ADGroup.class, null, "sid", sid, "isDeleted", false);
        // Picks the first group whose domain is ENABLED, and otherwise the first group found. For
        // example, with [group of a DISABLED domain, group of an ENABLED domain], the second group
        // is returned. An empty list gives null.
        return groups.stream()
                .filter(g -> g.getAdDomain() != null && g.getAdDomain().getState() == ADDomain.STATE.ENABLED)
                .findFirst()
                .orElse(groups.isEmpty() ? null : groups.get(0));
    }

    /**
     * The enabled groups of the domain that have a role.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroup> getAddedGroupsByDomain(ADDomain domain) {
        // A group is returned only when it belongs to the domain, is ENABLED, is not isDeleted and
        // has a role.
        List<FilterCriterion> criteria = new ArrayList<>();
        criteria.add(FilterCriterion.create("adDomain", FilterCriterion.TYPE.EQ, domain));
        criteria.add(FilterCriterion.create("state", FilterCriterion.TYPE.EQ, ADGroup.STATE.ENABLED));
        criteria.add(FilterCriterion.create("isDeleted", FilterCriterion.TYPE.EQ, false));
        criteria.add(FilterCriterion.create("role", FilterCriterion.TYPE.NOT_NULL));
        return gr.getList(ADGroup.class, Filter.create(criteria)).getList();
    }

    /**
     * The added groups of the domain with the given names, compared without case.
     */
    @RunAsMasterTenant
    @Transactional(readOnly = true)
    public List<ADGroup> getGroupsByNames(List<String> names, ADDomain domain) {
        // Returns a new, modifiable empty list rather than querying.
        if (names == null || names.isEmpty()) {
            return new ArrayList<>();
        }
        // Both sides are lowercased, so the match ignores case; null names are dropped.
        List<String> lowerNames = names.stream().filter(n -> n != null).map(String::toLowerCase).collect(Collectors.toList());
        return getAddedGroupsByDomain(domain).stream()
                .filter(g -> g.getName() != null && lowerNames.contains(g.getName().toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * Removes for good the groups marked as gone from their domain, but not those that some item
     * still refers to. A group's subgroups lose their link to it first.
     */
    @RunAsMasterTenant
    @Transactional(rollbackFor = Throwable.class)
    public void removeDeletedGroups() {
        try {
            // Only groups flagged isDeleted are candidates, whatever their state.
            List<ADGroup> deletedGroups = gr.getMultipleByAttribute(ADGroup.class, null, "isDeleted", true);
            if (deletedGroups.isEmpty()) {
                return;
            }
            // Decides first and acts later, so every reference check runs before anything is
            // changed.
            List<ADGroup> toRemove = new ArrayList<>(deletedGroups.size());
            for (ADGroup group : deletedGroups) {
                if (!isReferenced(group)) {
                    toRemove.add(group);
                }
            }
            // Subgroups are unlinked and saved before any removal, so no ParentId still points at
            // a removed row. A subgroup that is itself in toRemove is unlinked and then removed as
            // well.
            for (ADGroup group : toRemove) {
                for (ADGroup child : gr.getMultipleByAttribute(ADGroup.class, null, "parent", group)) {
                    child.setParent(null);
                    gr.save(child);
                }
            }
            // Each removal is logged with the group's name and id.
            for (ADGroup group : toRemove) {
                gr.remove(group);
                alerter.l7info("services.user.group.remove.ad.group", group.getName(), group.getId());
            }
            alerter.l7info("services.user.group.finish.remove.groups");
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Returns at the first bean that reports references, and false when no bean does or none are
     * registered.
     */
    private boolean isReferenced(ADGroup group) {
        for (ADGroupReferenceAware bean : referenceAwareBeans) {
            try {
                if (bean.hasReferences(group)) {
                    return true;
                }
            } catch (Throwable t) {
                alerter.error(t);
                return true;
            }
        }
        return false;
    }
}
