/*
 * Builds policy filters for BackupObject records, which is the only object class this variant
 * returns. The name and location filters also require a repository and exclude SELF_BACKUP
 * sources. Location filters match either a repository id or the target ids of a job or group, and
 * the base class's condition mapping picks IN or NIN for that id list. The network hooks throw
 * FeatureNotSupportedException, so filterByNameOfNetwork fails for this variant before it adds any
 * alias.
 */
package com.company.product.services.job.management.policy;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DefaultPolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    @Override
    public Class getObjectClass(Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        return BackupObject.class;
    }

    @Override
    public boolean isValidForProcessing(Identifiable object, boolean includeInaccessible, Job.TYPE jobType) {
        // object must be a BackupObject, or the cast throws ClassCastException; jobType is not
        // used.
        BackupObject bo = (BackupObject) object;
        // When includeInaccessible is true, only the condition is checked and it must be NORMAL;
        // otherwise only isAccessible decides the result.
        return includeInaccessible ? bo.getCondition() == Hierarchical.CONDITION.NORMAL : bo.isAccessible();
    }


    @Override
    public boolean isCollectionFilter(PolicyRule policyRule) {
        return false;
    }

    @Override
    public FilterCriterion filterByName(PolicyRule policyRule, Job.TYPE jobType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The three criteria are combined with AND: the name matches, the repository id is not
        // null, and sourceType is not SELF_BACKUP.
        return new FilterCriterion().setType(FilterCriterion.TYPE.AND).setCriteria(
                //filter by name
                FilterCriterion.create("name", filterType, policyRule.getCriteria()),
                //filter by repository
                FilterCriterion.create(FilterCriterion.alias("repository", "id"),
                        FilterCriterion.TYPE.NOT_NULL),
                //filter by SelfBackup source type
                FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)
        );
    }

    @Override
    public FilterCriterion filterByLocation(PolicyRule policyRule, Set<String> aliasSet, Job.TYPE jobType, SiteRecoveryAction.TYPE actionType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        // The id is read from the location target vid. It is the repository id in the first branch
        // and the job or group id in the second.
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
        FilterCriterion criterion;
        // A repository rule compares the aliased repository id with objectId and still excludes
        // self backups.
        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.BACKUP_REPOSITORY) {
            String aliasName = "repository";
            aliasSet.add(aliasName);
            criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND).setCriteria(
                    FilterCriterion.create(FilterCriterion.alias(aliasName, "id"), filterType, objectId),
                    FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)
            );
        } else if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
            TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
            List<Identifiable> targets;
            // The target type is read from the same vid that gave objectId. Unlike the replication
            // lookup in the base class, no job-type check is made, so the targets of any job are
            // used.
            if (targetType.getClazz() == Job.class) {
                Job job = gr.get(Job.class, objectId);
                targets = jobService.collectTargetItemsFromJob(job, true);
            } else if (targetType.getClazz() == Group.class) {
                Group group = gr.get(Group.class, objectId);
                try {
                    // hvType and job type are passed as null here, unlike the replication lookup
                    // in the base class.
                    targets = jobService.collectTargetItemsFromGroup(group, true, null, null);
                } catch (JobServiceException e) {
                    // On failure the error is logged and the id list is empty, so the criterion is
                    // still built.
                    alerter.error(e);
                    targets = Collections.emptyList();
                }
            } else {
                throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
            }
            List<Long> ids = new ArrayList<>();
            for (Identifiable target : targets) {
                ids.add(target.getId());
            }
            // For a job-or-group rule, filterType is IN or NIN (see getFilterCriterionType), so
            // "id" is matched against the whole target id list. For example, IS_NOT on a job
            // excludes every backup object that job targets.
            criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND).setCriteria(
                    FilterCriterion.create("id", filterType, ids),
                    FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL),
                    FilterCriterion.create("sourceType", FilterCriterion.TYPE.NEQ, BackupObject.SOURCE_TYPE.SELF_BACKUP)
            );
        } else {
            // Any location type other than BACKUP_REPOSITORY or JOB_AND_GROUP is rejected here.
            throw new FeatureNotSupportedException("Unsupported location type: " + policyRule.getLocationType());
        }
        return criterion;
    }

    @Override
    protected String getSearchAliasNetworkAttribute() {
        // Backup objects have no network filter, so any network lookup fails here.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected Class getNetworkClass() {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected String getNetworkAttribute() {
        throw new FeatureNotSupportedException();
    }
}
