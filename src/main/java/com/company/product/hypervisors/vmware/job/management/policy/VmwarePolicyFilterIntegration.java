/*
 * Decides which VMware virtual machines a job policy selects, in two ways: it turns each policy
 * rule into a FilterCriterion tree for a query on VirtualMachine, and it checks each loaded
 * VirtualMachine against job-specific validity rules. The rule builders share a caller-supplied
 * alias set. Each builder adds the join paths its criterion uses (configLocation, tags,
 * virtualNics, cluster, host, folder and others), so the caller must pass the same set into the
 * query for the dotted attribute names to resolve. Most builders also AND an isTemplate equality
 * derived from the rule type, so rules for templates and rules for VMs pick disjoint objects. The
 * tag-negation and folder rules call gr while the criterion is being built. createAdditionalFilter
 * adds fixed constraints per job and action type on top of the rule criteria.
 */
package com.company.product.hypervisors.vmware.job.management.policy;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.policy.AbstractPolicyFilterIntegration;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Spring component extending the base policy integration. Both validity checks cast the given
 * object to VirtualMachine, so any other Identifiable fails with ClassCastException.
 */
@Component
public class VmwarePolicyFilterIntegration extends AbstractPolicyFilterIntegration {

    @Override
    public Class getObjectClass(final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType) {
        // Both parameters are ignored, so VirtualMachine is the object class for every job and
        // action type.
        return VirtualMachine.class;
    }

    @Override
    public boolean isValidForProcessing(final Identifiable object, final boolean includeInaccessible, final Job.TYPE jobType) {
        VirtualMachine vm = (VirtualMachine) object;

        // For SITE_RECOVERY and REAL_TIME_REPLICATION, a VM for which hasProxyTransporter returns
        // true is rejected. For other job types, short-circuit evaluation means that check is
        // never called. If the check throws, the error only goes to alerter and the flag stays
        // false, so the VM is not rejected on that ground.
        boolean isNotSupportDirectConnect = false;
        try {
            isNotSupportDirectConnect = (jobType == Job.TYPE.SITE_RECOVERY || jobType == Job.TYPE.REAL_TIME_REPLICATION) && VmwareUtils.hasProxyTransporter(gr, vm);
        } catch (Exception err) {
            alerter.error(err);
        }

        if (isNotSupportDirectConnect) {
            return false;
        }

        // Real-time replication also requires the VM to report real-time replication support.
        if (Job.TYPE.REAL_TIME_REPLICATION.equals(jobType)) {
            if (!vm.getRealtimeReplicationSupported()) {
                return false;
            }
            isNotSupportDirectConnect = false;
        } else if (Job.TYPE.REAL_TIME_REPLICA_FAILOVER.equals(jobType)) {
            // The Boolean is tested for null before unboxing: a VM whose replica flag was never
            // set counts as not a real-time replica, so real-time failover rejects it.
            if ((vm.isRealtimeReplicationReplica() == null) || !vm.isRealtimeReplicationReplica()) {
                return false;
            }
            isNotSupportDirectConnect = false;
        }
        // The VM must be supported. With includeInaccessible true, any condition except NOT_FOUND
        // passes; otherwise isAccessible must be true. Example: an inaccessible VM in a condition
        // other than NOT_FOUND passes only when includeInaccessible is true.
        return !isNotSupportDirectConnect && vm.getSupported() && (includeInaccessible ? (vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND) : vm.isAccessible());
    }

    /**
     * True only for the network-name, IP-address and tag rule types. In this class the tag and
     * network builders match through the joined tags and virtualNics aliases rather than through a
     * plain VM column.
     */
    @Override
    public boolean isCollectionFilter(final PolicyRule policyRule) {
        switch (policyRule.getType()) {
        case VMWARE_NAME_OF_VM_NETWORK:
        case VMWARE_IP_ADDRESS:
        case VMWARE_VM_TAG:
            return true;
        default:
            return false;
        }
    }

    /**
     * Joins the VM's configLocation and compares that object's name with the rule criteria, using
     * the operator getFilterCriterionType derives from the rule. The alias must go into aliasSet,
     * or the query has no join for configLocation.name.
     */
    @Override
    public FilterCriterion filterByNameOfStorage(final PolicyRule policyRule, final Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);

        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        String aliasName = "configLocation";
        aliasSet.add(aliasName);

        criterion.setCriteria(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create(FilterCriterion.alias(aliasName, "name"), filterType, policyRule.getCriteria())
        );
        return criterion;
    }

    /**
     * These three hooks describe how a VM reaches its networks: filterByNameOfNetwork joins
     * virtualNics and matches on its network attribute, and getNetworkClass supplies Network as
     * the network type.
     */
    @Override
    protected String getSearchAliasNetworkAttribute() {
        return "virtualNics";
    }

    @Override
    protected Class getNetworkClass() {
        return Network.class;
    }

    @Override
    protected String getNetworkAttribute() {
        return "network";
    }

    /**
     * For a negative condition, the condition is first inverted into a positive one. The VMs
     * matching it are looked up by id, and the final criterion excludes those ids. As a result, a
     * VM is dropped if any of its tags matches, while untagged VMs and VMs with only other tags
     * are kept.
     */
    @Override
    public FilterCriterion filterByTag(final PolicyRule policyRule, final Set<String> aliasSet) {
        FilterCriterion.TYPE filterType;
        if (policyRule.isNegativeSearchConditions()) {
            filterType = getFilterCriterionType(policyRule, invertSearchCondition(policyRule.getCondition()));
        } else {
            filterType = getFilterCriterionType(policyRule);
        }
        String aliasName = "tags";
        aliasSet.add(aliasName);
        FilterCriterion filterCriterion = FilterCriterion.create(
                FilterCriterion.alias(aliasName, "name"), filterType, policyRule.getCriteria()
        );
        if (policyRule.isNegativeSearchConditions()) {
            // The alias list passed here is built separately from aliasSet, because this lookup is
            // its own query on VirtualMachine.
            ListResult listResult = gr.getIdList(VirtualMachine.class,
                    Filter.create(filterCriterion).setAliases(
                            CollectionUtils.arl(aliasName))
            );
            // When no VM has a matching tag, an id NOT_NULL criterion is returned instead of NIN
            // with an empty list. It keeps every VM that has an id. Example: "tag is not prod"
            // with no VM tagged prod yields id NOT_NULL.
            if (listResult.getTotalCount() > 0) {
                return FilterCriterion.create("id", FilterCriterion.TYPE.NIN, listResult.getList());
            } else {
                return FilterCriterion.create("id", FilterCriterion.TYPE.NOT_NULL);
            }
        }
        return filterCriterion;
    }

    /**
     * The target vid is split into a type and an id. JOB_AND_GROUP rules are handed to the base
     * replication-target helper, and folder targets go to filterByFolder so subfolders are
     * included. Cluster, resource pool, datacenter and host targets compare the joined object's
     * id, and any other target class throws FeatureNotSupportedException.
     */
    @Override
    public FilterCriterion filterByLocation(final PolicyRule policyRule, final Set<String> aliasSet, final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);

        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        TypeInfo targetType = InventoryTypeService.getTypeInfoFromVid(policyRule.getLocationTargetVid());
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());

        if (policyRule.getLocationType() == PolicyRule.LOCATION_TYPE.JOB_AND_GROUP) {
            return getReplicationTargetItemsFilterCriterion(objectId, targetType, CommonConstants.HvType.VMWARE, jobType, filterType, actionType);
        }

        if (targetType.getClazz() == Folder.class) {
            return filterByFolder(policyRule, aliasSet);
        }

        String aliasName;
        if (targetType.getClazz() == Cluster.class) {
            aliasName = "cluster";
        } else if (targetType.getClazz() == ResourcePool.class) {
            aliasName = "resourcePool";
        } else if (targetType.getClazz() == Datacenter.class) {
            // A datacenter is reached through the VM's host, so the host alias must be registered
            // as well as host.datacenter for the nested path to join.
            aliasSet.add("host");
            aliasName = "host.datacenter";

        } else if (targetType.getClazz() == EsxHost.class) {
            aliasName = "host";
        } else {
            throw new FeatureNotSupportedException("Unsupported target type: " + targetType.getTypeName());
        }
        aliasSet.add(aliasName);

        FilterCriterion criterionForMainAttribute;
        // For NEQ, the OR with NULL makes VMs with no linked cluster, pool or host count as
        // outside the target. A bare inequality on the joined id would not select those VMs.
        if (filterType.equals(FilterCriterion.TYPE.NEQ)) {
            criterionForMainAttribute = new FilterCriterion().setType(FilterCriterion.TYPE.OR)
                    .setCriteria(FilterCriterion.create(
                            FilterCriterion.alias(aliasName, "id"), FilterCriterion.TYPE.NULL),
                            FilterCriterion.create(
                                    FilterCriterion.alias(aliasName, "id"), filterType, objectId)
                    );
        } else {
            criterionForMainAttribute = FilterCriterion.create(
                    FilterCriterion.alias(aliasName, "id"), filterType, objectId);
        }

        criterion.setCriteria(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                criterionForMainAttribute
        );
        return criterion;
    }

    /**
     * The IS condition maps to IN and every other condition maps to NIN, over the target folder
     * and all its descendants. Example: folder 5 contains 7, which contains 9.
     * getChildrenFolderIds(5) returns [7, 9], 5 is appended, and IS gives folder.id IN [7, 9, 5].
     */
    private FilterCriterion filterByFolder(final PolicyRule policyRule, final Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = PolicyRule.SEARCH_CONDITION.IS.equals(policyRule.getCondition()) ?
                FilterCriterion.TYPE.IN : FilterCriterion.TYPE.NIN;

        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        Long objectId = InventoryTypeService.getIdFromVid(policyRule.getLocationTargetVid());
        List<Long> folderIds = getChildrenFolderIds(objectId);
        // The target itself is appended here because getChildrenFolderIds returns only
        // descendants. The list is a fresh ArrayList, so the append is allowed.
        folderIds.add(objectId);
        aliasSet.add("folder");
        FilterCriterion criterionForMainAttribute;
        // As in filterByLocation, the NULL branch keeps VMs that are in no folder when the rule
        // excludes a folder.
        if (filterType.equals(FilterCriterion.TYPE.NIN)) {
            criterionForMainAttribute = new FilterCriterion().setType(FilterCriterion.TYPE.OR)
                    .setCriteria(FilterCriterion.create(
                            FilterCriterion.alias("folder", "id"), FilterCriterion.TYPE.NULL),
                            FilterCriterion.create(
                                    FilterCriterion.alias("folder", "id"), filterType, folderIds)
                    );
        } else {
            criterionForMainAttribute = FilterCriterion.create(
                    FilterCriterion.alias("folder", "id"), filterType, folderIds);
        }

        criterion.setCriteria(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                criterionForMainAttribute
        );
        return criterion;
    }

    /**
     * Walks the folder tree one level per pass. Each pass loads the folders whose parent
     * (folder.id) is in the current level, appends their ids, and makes them the next level. The
     * walk ends at the first level with no children. The starting id itself is not included in the
     * result.
     */
    private List<Long> getChildrenFolderIds(final Long parentFolderId) {
        List<Long> folderIds = new ArrayList<>();
        List<Long> folderIdFinding = new ArrayList<>();
        folderIdFinding.add(parentFolderId);
        while (true) {
            List<Folder> folders = gr.getMultipleByAttribute(Folder.class, null, FilterCriterion.alias("folder", "id"), folderIdFinding);
            if (folders.isEmpty()) {
                return folderIds;
            } else {
                folderIdFinding = folders.stream().map(folder -> folder.getId()).collect(Collectors.toList());
                folderIds.addAll(folderIdFinding);
            }
        }
    }

    /**
     * Returns an AND of fixed constraints for the job type. Replication jobs exclude templates.
     * Failover and failback jobs require isReplica, and non-real-time variants also require
     * isRealtimeReplicationReplica to be null or false, while real-time variants require it true.
     * When isRunOnIct is false, failover adds getFailoverFilterCriterion and failback requires
     * replicationState FAILOVER.
     */
    @Override
    public FilterCriterion createAdditionalFilter(final Job.TYPE jobType, final SiteRecoveryAction.TYPE actionType, final boolean isRunOnIct) {
        FilterCriterion filterCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        if (jobType == Job.TYPE.REPLICATION || jobType == Job.TYPE.REAL_TIME_REPLICATION) {
            return filterCriterion.setCriteria(
                    FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, false)
            );
        }
        if (jobType == Job.TYPE.REPLICA_FAILOVER) {
            // The only difference between the two branches is that the base failover criterion is
            // added when isRunOnIct is false.
            if(isRunOnIct) {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        getIsNotRealtimeReplicationFilterCriterion()
                );
            } else {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        getIsNotRealtimeReplicationFilterCriterion(),
                        getFailoverFilterCriterion()
                );
            }
        }
        if (jobType == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) {
            if(isRunOnIct) {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, true)
                );
            } else {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, true),
                        getFailoverFilterCriterion()
                );
            }
        }
        if (jobType == Job.TYPE.REPLICA_FAILBACK) {
            if(isRunOnIct) {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true)
                );
            } else {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER)
                );
            }
        }

        // Returns null for any job type not handled above, and for SITE_RECOVERY without an action
        // type. The null check must come before the switch, which would throw NullPointerException
        // on a null enum.
        if (jobType != Job.TYPE.SITE_RECOVERY || actionType == null) return null;
        switch (actionType) {
        case VMWARE_FAILOVER:
            if(isRunOnIct) {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        getIsNotRealtimeReplicationFilterCriterion()
                );
            } else {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        getIsNotRealtimeReplicationFilterCriterion(),
                        getFailoverFilterCriterion()
                );
            }
        case VMWARE_REAL_TIME_FAILOVER:
            if(isRunOnIct) {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, true)
                );
            } else {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, true),
                        getFailoverFilterCriterion()
                );
            }
        // Unlike REPLICA_FAILBACK above, the site-recovery failback action also excludes real-time
        // replicas in both branches.
        case VMWARE_FAILBACK:
            if(isRunOnIct) {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        getIsNotRealtimeReplicationFilterCriterion()
                );
            } else {
                return filterCriterion.setCriteria(
                        FilterCriterion.create("isReplica", FilterCriterion.TYPE.EQ, true),
                        getIsNotRealtimeReplicationFilterCriterion(),
                        FilterCriterion.create("replicationState", FilterCriterion.TYPE.EQ,
                                com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER)
                );
            }
        // Any other site-recovery action yields null rather than an empty AND.
        default:
            return null;
        }
    }

    /**
     * The same accessibility rule as isValidForProcessing, but with no job-specific checks. It
     * also rejects templates and any VM whose discovery item's license editions
     * VmwareUtils.hasEsxFreeLicense reports as a free ESX license.
     */
    @Override
    public boolean isValidForMonitoringProcessing(final Identifiable object, final boolean includeInaccessible) {
        VirtualMachine vm = (VirtualMachine) object;
        boolean isFreeEsx = VmwareUtils.hasEsxFreeLicense(vm.getDiscoveryItem().getLicenseEditions());

        return vm.getSupported() && !vm.getVmTemplate() && !isFreeEsx && (includeInaccessible ? (vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND) : vm.isAccessible());
    }

    /**
     * Compares the VM's size attribute with the rule's size in bytes, under the operator derived
     * from the rule, ANDed with the template flag.
     */
    @Override
    public FilterCriterion filterBySizeOfVm(final PolicyRule policyRule, final Set<String> aliasSet) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);

        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);
        criterion.setCriteria(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create("size", filterType, policyRule.getSizeInByte())
        );
        return criterion;
    }

    /**
     * Unlike the other builders it takes no alias set, since name is a direct VM attribute and
     * needs no join.
     */
    @Override
    public FilterCriterion filterByName(final PolicyRule policyRule, final Job.TYPE jobType) {
        FilterCriterion.TYPE filterType = getFilterCriterionType(policyRule);
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        List<FilterCriterion> criteriaList = new ArrayList<>();
        criteriaList.add(FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)));
        criteriaList.add(FilterCriterion.create("name", filterType, policyRule.getCriteria()));

        return criterion.setCriteria(criteriaList);
    }

    /**
     * The operator is fixed to IN with the list from getNetworkList. The rule's condition is not
     * read in this method.
     */
    @Override
    public FilterCriterion filterByNameOfNetwork(final PolicyRule policyRule, final Set<String> aliasSet) {
        FilterCriterion criterion = new FilterCriterion().setType(FilterCriterion.TYPE.AND);

        String aliasName = getSearchAliasNetworkAttribute();
        aliasSet.add(aliasName);
        List<Object> networks = getNetworkList(policyRule);

        criterion.setCriteria(
                FilterCriterion.create("isTemplate", FilterCriterion.TYPE.EQ, isTemplateSearchType(policyRule)),
                FilterCriterion.create(FilterCriterion.alias(aliasName, getNetworkAttribute()), FilterCriterion.TYPE.IN, networks)
        );
        return criterion;
    }

    /**
     * True only for the template variants of rule types. Example: a VMWARE_SIZE_OF_VM_TEMPLATE
     * rule in filterBySizeOfVm produces isTemplate EQ true, so that rule never matches ordinary
     * VMs, and the VM variant never matches templates.
     */
    private boolean isTemplateSearchType(final PolicyRule policyRule) {
        switch (policyRule.getType()) {
        case VMWARE_VM_TEMPLATE_NAME:
        case VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE:
        case VMWARE_NAME_OF_VM_TEMPLATE_NETWORK:
        case VMWARE_VM_TEMPLATE_LOCATION:
        case VMWARE_SIZE_OF_VM_TEMPLATE:
            return true;
        default:
            return false;
        }
    }

    /**
     * isRealtimeReplicationReplica == null OR isRealtimeReplicationReplica == false
     */
    private FilterCriterion getIsNotRealtimeReplicationFilterCriterion() {
        // EQ null is listed alongside EQ false so that VMs whose flag was never set count as
        // non-real-time replicas. This matches how isValidForProcessing treats a null flag.
        FilterCriterion replicaCriterion = new FilterCriterion().setType(FilterCriterion.TYPE.OR);
        return replicaCriterion.setCriteria(
                FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, null),
                FilterCriterion.create("isRealtimeReplicationReplica", FilterCriterion.TYPE.EQ, false)
        );
    }
}
