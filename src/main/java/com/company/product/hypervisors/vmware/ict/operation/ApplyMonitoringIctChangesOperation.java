/*
 * Reconciles three kinds of stored VMware selections against the current discovered inventory, all
 * inside the transaction opened by run(): metric monitoring rows, alert template rows and
 * monitoring report rows. Each kind follows the same pattern. It loads its stored containers
 * (selected parents such as folders, datacenters or hosts) and objects (VMs, datastores). It
 * removes entries whose inventory item has vanished or, when the auto-remove setting is on, has
 * become inaccessible. It then walks each remaining container's inventory subtree and adds newly
 * appeared hosts, datastores or VMs, skipping excluded vids and stopping at capacity limits. The
 * collect and getChild helpers turn a parent item into hosts, datastores or VMs by recursively
 * gathering containers, and every failure is rethrown as IctServiceException.
 */
package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreClusterService;
import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.FolderService;
import com.company.product.hypervisors.vmware.discovery.core.services.ResourcePoolService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatacenterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreClusterServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.FolderServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.ResourcePoolServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertContainer;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertObject;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.operation.VmwareMonitoringReportDataCollectOperation;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.PolicyService;
import com.company.product.services.job.management.core.call.CollectObjectByPolicyRequest;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.events.EventError335;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean registered under an explicit name. Its fields are only injected services, so all
 * per-run state (counters, alarm flags, candidate lists) lives in method locals, and separate
 * calls share nothing but the database.
 */
@Component("VmwareApplyMonitoringIctChangesOperation")
public class ApplyMonitoringIctChangesOperation {

    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    /**
     * Generic persistence access used for every load, count, existence check, save and remove
     * below. Each Object array passed to it pairs an attribute name with the value that attribute
     * must match.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Used only on the policy-driven path of metric reconciliation, to turn the monitoring rule
     * group into the vids of the VMs that should have rows.
     */
    @Autowired
    protected PolicyService policyService;

    @Autowired
    private VirtualMachineService virtualMachineService;
    @Autowired
    private FolderService folderService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    protected ResourcePoolService resourcePoolService;
    /**
     * Gates only the adding of new children. Removal of vanished or inaccessible items still
     * happens when the license has expired.
     */
    @Autowired
    protected LicensingService licensingService;
    @Autowired
    protected DatastoreService datastoreService;
    @Autowired
    protected DatacenterService datacenterService;
    @Autowired
    protected DatastoreClusterService datastoreClusterService;
    /**
     * Receives the capacity events. Each add method raises at most one such event per call,
     * guarded by its local hasAlarm flag.
     */
    @Autowired
    protected MonitoringService monitoringService;
    /**
     * Supplies the auto-remove flag, read at the start of each reconciliation kind. When the key
     * is absent, the default false leaves inaccessible items in place.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Rebuilds a report's data once that report's selections have been reconciled.
     */
    @Autowired
    private VmwareMonitoringReportDataCollectOperation vmwareMonitoringReportDataCollectOperation;
    
    /**
     * Its summary is reset once, after all three reconciliation kinds have finished.
     */
    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    /**
     * Runs metric, alert and report reconciliation in that fixed order, then resets the monitoring
     * summary after every save and remove of the run. The transaction rolls back on any Throwable,
     * and every failure is rethrown as IctServiceException. So an error in the report pass also
     * undoes the metric and alert changes already made in the same call.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void run() throws IctServiceException {
        try {
            doMonitoringMetricIct();
            doAlertTemplateIct();
            doMonitoringReportIct();
            vmwareMonitoringService.resetMonitoringSummary();
        } catch (Throwable t) {
            // Failures from the inner methods arrive already wrapped, so callers may see an
            // IctServiceException nested inside another.
            throw new IctServiceException(t);
        }
    }

    /**
     * Chooses between two reconciliation modes. When a VMware monitoring policy rule group exists,
     * the policy alone decides which VMs have MonitoringObject rows in that group. Otherwise the
     * container-based selections are expanded and pruned against inventory.
     */
    private void doMonitoringMetricIct() throws IctServiceException {
        try {
            // Looks up the single rule group flagged as monitoring for VMware. A null result
            // selects the container-based mode in the else branch.
            PolicyRuleGroup policyRuleGroup = gr.getSingleByAttribute(
                    PolicyRuleGroup.class,
                    null,
                    new Object[] { "isMonitoring", true, "hvType", CommonConstants.HvType.VMWARE });
            if (policyRuleGroup != null) {
                CollectObjectByPolicyRequest request = new CollectObjectByPolicyRequest()
                        .setPolicyRuleGroup(policyRuleGroup)
                        .setHvType(CommonConstants.HvType.VMWARE)
                        .setRunOnIct(true);
                // The policy evaluation returns VM vids. When it returns none, the whole block is
                // skipped, so the group's existing objects are neither removed nor changed in this
                // run.
                String[] objectVidList = policyService.collectObjectByPolicy(request);
                if (objectVidList.length > 0) {
                    // Resolves the vids to inventory items, and the loops below treat every
                    // element as a VirtualMachine.
                    List<VirtualMachine> virtualMachines = InventoryUtils.get(gr, Arrays.asList(objectVidList));
                    Map<String, VirtualMachine> virtualMachinesMap = new HashMap<>(2);
                    Map<String, MonitoringObject> monitoringObjectMap = new HashMap<>(2);
                    List<MonitoringObject> removingMonitoringObjects = new ArrayList<>();
                    List<MonitoringObject> addMonitoringObjects = new ArrayList<>();

                    // Indexes the policy VMs by vid, so the stale-object check below is a map
                    // lookup instead of a list scan.
                    for (VirtualMachine virtualMachine : virtualMachines) {
                        virtualMachinesMap.put(InventoryTypeService.toVid(virtualMachine), virtualMachine);
                    }

                    List<MonitoringObject> monitoringObjects = gr.getMultipleByAttribute(
                            MonitoringObject.class,
                            null,
                            new Object[] { "policyRuleGroup", policyRuleGroup });
                    // Each stored object of the group is indexed by vid for the add step. It is
                    // queued for removal when its VM is no longer in the policy result. Example:
                    // stored objects for vids A and B with a policy result of B and C queue A for
                    // removal.
                    for (MonitoringObject monitoringObject : monitoringObjects) {
                        monitoringObjectMap.put(monitoringObject.getSourceVid(), monitoringObject);
                        if (virtualMachinesMap.get(monitoringObject.getSourceVid()) == null) {
                            removingMonitoringObjects.add(monitoringObject);
                        }
                    }

                    // Continuing the example, C has no stored object, so a new one is built for it
                    // and B is left untouched. New rows start unmonitored at position 0 and carry
                    // the rule group, which is the attribute the group's objects are loaded by.
                    for (VirtualMachine virtualMachine : virtualMachines) {
                        String sourceVid = InventoryTypeService.toVid(virtualMachine);
                        if (monitoringObjectMap.get(sourceVid) == null) {
                            MonitoringObject mntObject = new MonitoringObject()
                                    .setSourceId(virtualMachine.getId())
                                    .setSourceVid(sourceVid)
                                    .setPosition(0)
                                    .setSourceType(VmwareConstants.TYPE.VM.getValue())
                                    .setDiscoveryItemId(virtualMachine.getDiscoveryItem().getId())
                                    .setPolicyRuleGroup(policyRuleGroup)
                                    .setMonitored(false)
                                    .setTemplate(false);
                            addMonitoringObjects.add(mntObject);
                        }
                    }

                    // Capacity is checked against all VM-type MonitoringObjects, not only this
                    // group's, and the check is all or nothing. With 95 stored and 10 new, the 10
                    // are saved only if MAX_MNT_VM is at least 105. Otherwise none are saved and
                    // the VMS event is raised. The count is taken before the removals below run.
                    if (addMonitoringObjects.size() > 0) {
                        int vmCount = gr.getInstanceCount(
                                MonitoringObject.class,
                                null,
                                new Object[] { "sourceType", VmwareConstants.TYPE.VM.getValue() });
                        if (vmCount + addMonitoringObjects.size() > VmwareConstants.MAX_MNT_VM) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                        } else {
                            // Saved as one batch, and only when the whole set fits within the
                            // limit.
                            gr.save(addMonitoringObjects);
                        }
                    }

                    // Stale objects are removed after the add step, whether or not the add step
                    // hit the limit.
                    if (removingMonitoringObjects.size() > 0) {
                        gr.remove(removingMonitoringObjects);
                    }
                }
            } else {
                // Container mode. The auto-remove setting is read once and shared by the three
                // passes. These first expand the stored containers and then prune VM and datastore
                // objects.
                boolean autoRemoveNotFound = settingsService.getBooleanValue(
                        "system.monitoring.auto.remove.inaccessible.item",
                        false);
                doMonitoringMetricContainerIct(autoRemoveNotFound);
                doMonitoringMetricVmIct(autoRemoveNotFound);
                doMonitoringMetricDatastoreIct(autoRemoveNotFound);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Reconciles every monitoring report in turn. After each report's selections have been
     * updated, it asks the collector to rebuild that report's data by its id.
     */
    private void doMonitoringReportIct() throws IctServiceException {
        try {
            boolean autoRemoveNotFound = settingsService.getBooleanValue(
                    "system.monitoring.auto.remove.inaccessible.item",
                    false);
            // Every report is reconciled independently, each with its own exclusion list loaded
            // inside the container pass.
            List<MonitoringReport> monitoringReports = gr.getAll(MonitoringReport.class);
            for (MonitoringReport mr : monitoringReports) {
                // The report type decides the passes. DATASTORE only prunes datastore objects.
                // PROTECTION and VM run the container pass and then prune VM objects. HOST and
                // INFRASTRUCTURE run only the container pass. Any other type throws, which is
                // wrapped and rolls back the whole run.
                switch (mr.getType()) {
                    case DATASTORE:
                        doMonitoringReportDatastoreIct(mr, autoRemoveNotFound);
                        break;
                    case PROTECTION:
                    case VM:
                        doMonitoringReportContainerIct(mr, autoRemoveNotFound);
                        doMonitoringReportVmIct(mr, autoRemoveNotFound);
                        break;
                    case HOST:
                    case INFRASTRUCTURE:
                        doMonitoringReportContainerIct(mr, autoRemoveNotFound);
                        break;
                    default:
                        throw new FeatureNotSupportedException("Feature not supported monitoring report type: " + mr.getType());
                }
                // Collect the report data
                vmwareMonitoringReportDataCollectOperation.collect(mr.getId());
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Reconciles every alert template. DATASTORE templates only prune datastore objects, HOST
     * templates run the container pass, and VM templates run the container pass and then prune
     * their VM objects. Any other type throws, and the run rolls back.
     */
    private void doAlertTemplateIct() throws IctServiceException {
        try {
            boolean autoRemoveNotFound = settingsService.getBooleanValue(
                    "system.monitoring.auto.remove.inaccessible.item",
                    false);
            List<AlertTemplate> alertTemplates = gr.getAll(AlertTemplate.class);
            for (AlertTemplate at : alertTemplates) {
                switch (at.getType()) {
                    case DATASTORE:
                        doAlertTemplateDatastoreIct(at, autoRemoveNotFound);
                        break;
                    case HOST:
                        doAlertTemplateContainerIct(at, autoRemoveNotFound);
                        break;
                    case VM:
                        doAlertTemplateContainerIct(at, autoRemoveNotFound);
                        doAlertTemplateVmIct(at, autoRemoveNotFound);
                        break;
                    default:
                        throw new FeatureNotSupportedException("Feature not supported alert template type: " + at.getType());
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Container pass for metric monitoring. Each stored container is removed when its inventory
     * item has vanished, or when it is a monitored, inaccessible ESX host while auto-remove is on.
     * Otherwise, when licensing and its own flags allow, it is expanded with the hosts, datastores
     * and VMs that appeared beneath it. Exclusions come from the global MonitoringExcludedVid
     * table.
     */
    private void doMonitoringMetricContainerIct(boolean autoRemoveNotFound) throws IctServiceException {
        try {
            List<MonitoringContainer> monitoringContainers = gr.getAll(MonitoringContainer.class);
            // Distinct excluded vids, shared by all containers. An excluded vid blocks the item
            // itself, and through the collectParents checks in the add methods it also blocks
            // items whose parent list contains it.
            List<String> excludedVidList =
                    gr.getUniqueValues(MonitoringExcludedVid.class, "excludedVid");

            for (MonitoringContainer monitoringContainer : monitoringContainers) {
                String vid = monitoringContainer.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                // Containers of the datastore datacenter-container type are skipped entirely: they
                // are neither removed nor expanded here.
                if (VmwareConstants.TYPE.VMWARE_DATASTORE_DC_CONTAINER.getValue().equals(typeId.getOne())) {
                    continue;
                }
                // A null lookup means the vid no longer resolves to an inventory item.
                Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, vid);
                if (sourceLu == null) {
                    // Child objects are removed first and the container afterwards, so no
                    // MonitoringObject is left referencing a deleted container.
                    List<MonitoringObject> monitoringObjects = gr.getMultipleByAttribute(
                            MonitoringObject.class,
                            null,
                            new Object[] { "sourceParent", monitoringContainer });
                    if (!monitoringObjects.isEmpty()) {
                        gr.remove(monitoringObjects);
                    }
                    gr.remove(gr.reattach(monitoringContainer));
                    continue;
                } else if (VmwareConstants.TYPE.VMWARE_ESX.getValue().equals(typeId.getOne())
                        && monitoringContainer.getMonitored()
                        && !((EsxHost) sourceLu).isAccessible()
                        && autoRemoveNotFound) {
                    // Reached only when the item still exists but is an ESX host that is monitored
                    // and inaccessible while auto-remove is on. The cast relies on the vid type
                    // having been checked first in the condition.
                    List<MonitoringObject> monitoringObjects = gr.getMultipleByAttribute(
                            MonitoringObject.class,
                            null,
                            new Object[] { "sourceParent", monitoringContainer });
                    gr.remove(monitoringObjects);
                    gr.remove(monitoringContainer);
                    continue;
                }

                // With an expired license whose grace period has also ended, existing containers
                // are kept, but nothing new is added beneath them.
                if (licensingService.isExpiredLicense()
                        && licensingService.isGracePeriodModeEnded()) {
                    continue;
                }
                // A monitored container with excludeChildren set stands for the item alone, so no
                // children are added under it.
                if (monitoringContainer.getMonitored()
                        && monitoringContainer.getExcludeChildren()) {
                    continue;
                }

                // Three independent expansions of the same parent. Each computes its own
                // candidates and capacity counts and raises at most one event.
                addNewEsxHostsMonitoring(monitoringContainer, sourceLu, excludedVidList);
                addNewDatastoresMonitoring(monitoringContainer, sourceLu, excludedVidList);
                addNewVmsMonitoring(monitoringContainer, sourceLu, excludedVidList);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds an ESX-host MonitoringContainer for every new host under sourceLu that is not excluded,
     * is in normal condition and is accessible. For each added host it also adds a
     * MonitoringObject for each usable VM on it. Host and VM capacity use separate counters but
     * share one hasAlarm flag, so the first limit hit in a call suppresses every later event of
     * either kind.
     */
    private void addNewEsxHostsMonitoring(MonitoringContainer monitoringContainer, Identifiable sourceLu, List<String> excludedVidList)
            throws IctServiceException {
        try {
            List<EsxHost> candidateList = collectChildHosts(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalVmAddMore = 0;
            int totalHostAddMore = 0;
            // Stored counts are read once. The AddMore counters then track the rows saved during
            // this call, so the limit checks stay current without requerying.
            int monitoringHostCount = gr.getInstanceCount(
                    MonitoringContainer.class,
                    null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue() });

            int monitoringVmCount =
                    gr.getInstanceCount(MonitoringObject.class, null, new Object[] { "sourceType", VmwareConstants.TYPE.VM.getValue() });

            for (EsxHost esxHost : candidateList) {
                String vid = InventoryTypeService.toVid(esxHost);
                boolean hasExist = gr.exists(MonitoringContainer.class, new Object[] { "sourceVid", vid });
                // Hosts that already have a container, or whose own vid is excluded, are skipped
                // before their parents are looked up.
                if (hasExist || excludedVidList.contains(vid)) {
                    continue;
                }
                Set<String> parentVidList = esxHostService.collectParents(esxHost);
                // A host is skipped when any vid returned by esxHostService.collectParents is
                // excluded. It must also report a normal condition and be accessible.
                if (Collections.disjoint(excludedVidList, parentVidList) && esxHost.getCondition().isNormal()
                        && esxHost.isAccessible()) {
                    // Example: with 8 stored host containers and 2 added in this call, the next
                    // host needs 8 + 2 + 1 = 11 to be within MAX_MNT_HOST. If it is not, the host
                    // is skipped and the loop goes on, and the HOSTS event is raised only once.
                    if ((monitoringHostCount + totalHostAddMore + 1) > VmwareConstants.MAX_MNT_HOST) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.HOSTS);
                            hasAlarm = true;
                        }
                    } else {
                        // Every row added in one call gets the same position, the size of the
                        // candidate list. The new host container is monitored and does not exclude
                        // children.
                        MonitoringContainer object = new MonitoringContainer()
                                .setSourceId(esxHost.getId())
                                .setSourceVid(vid)
                                .setPosition(candidateList.size())
                                .setSourceType(VmwareConstants.TYPE.VMWARE_ESX.getValue())
                                .setMonitored(true)
                                .setDiscoveryItemId(esxHost.getDiscoveryItem().getId())
                                .setExcludeChildren(false);
                        gr.save(object);
                        totalHostAddMore++;

                        // The host's VMs are gathered with an empty exclusion list, so excluded
                        // vids do not filter them. Only the screenshot-name, accessibility and
                        // template checks below do.
                        List<VirtualMachine> candidateVMList = collectChildVirtualMachines(esxHost, new ArrayList<>());
                        for (VirtualMachine vm : candidateVMList) {
                            String vmVid = InventoryTypeService.toVid(vm);

                            if (!isVmTempForScreenshotVerification(vm.getName())
                                    && vm.isAccessible() && !vm.getVmTemplate()) {
                                if ((monitoringVmCount + totalVmAddMore + 1) > VmwareConstants.MAX_MNT_VM) {
                                    if (!hasAlarm) {
                                        monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                                        hasAlarm = true;
                                    }
                                } else {
                                    // Each VM row is parented to monitoringContainer, the
                                    // container being expanded. It starts unmonitored and has no
                                    // rule group.
                                    MonitoringObject vmobject = new MonitoringObject()
                                            .setSourceId(vm.getId())
                                            .setSourceVid(vmVid)
                                            .setPosition(candidateList.size())
                                            .setParentContainer(monitoringContainer)
                                            .setSourceType(VmwareConstants.TYPE.VM.getValue())
                                            .setDiscoveryItemId(vm.getDiscoveryItem().getId())
                                            .setPolicyRuleGroup(null)
                                            .setMonitored(false)
                                            .setTemplate(false);
                                    gr.save(vmobject);
                                    totalVmAddMore++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds a monitored MonitoringObject for each new datastore under sourceLu that is not
     * excluded, has no excluded parent, and is normal and accessible. The limit is
     * MAX_MNT_DATASTORE, counted across all datastore objects.
     */
    private void addNewDatastoresMonitoring(MonitoringContainer monitoringContainer, Identifiable sourceLu, List<String> excludedVidList)
            throws IctServiceException {
        try {
            List<Datastore> candidateList = collectChildDatastores(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalDatastoreAddMore = 0;
            int monitoringDatastoreCount = gr.getInstanceCount(
                    MonitoringObject.class,
                    null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VMWARE_DATASTORE.getValue() });
            for (Datastore datastore : candidateList) {
                String vid = InventoryTypeService.toVid(datastore);
                // Existence is checked by vid across all MonitoringObject rows, so a datastore
                // that already has a row under another container is not added again.
                boolean hasExist = gr.exists(MonitoringObject.class, new Object[] { "sourceVid", vid });
                if (hasExist || excludedVidList.contains(vid)) {
                    continue;
                }
                Set<String> parentVidList = datastoreService.collectParents(datastore);
                if (Collections.disjoint(excludedVidList, parentVidList) && datastore.getCondition().isNormal()
                        && datastore.isAccessible()) {
                    // Once over the limit, later datastores are still visited but skipped, and the
                    // DATASTORES event is raised once per call.
                    if ((monitoringDatastoreCount + totalDatastoreAddMore + 1) > VmwareConstants.MAX_MNT_DATASTORE) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.DATASTORES);
                            hasAlarm = true;
                        }
                    } else {
                        // Datastore rows are created monitored, while VM rows start unmonitored.
                        MonitoringObject object = new MonitoringObject()
                                .setSourceId(datastore.getId())
                                .setSourceVid(vid)
                                .setPosition(candidateList.size())
                                .setParentContainer(monitoringContainer)
                                .setSourceType(VmwareConstants.TYPE.VMWARE_DATASTORE.getValue())
                                .setDiscoveryItemId(datastore.getDiscoveryItem().getId())
                                .setPolicyRuleGroup(null)
                                .setMonitored(true)
                                .setTemplate(false);
                        gr.save(object);
                        totalDatastoreAddMore++;
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds an unmonitored MonitoringObject for each new VM under sourceLu. It skips VMs that
     * already have a row, carry the screenshot-verification suffix, are excluded or have an
     * excluded parent, are inaccessible, or are templates.
     */
    private void addNewVmsMonitoring(MonitoringContainer monitoringContainer, Identifiable sourceLu, List<String> excludedVidList)
            throws IctServiceException {
        try {
            List<VirtualMachine> candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalVmAddMore = 0;
            // Counted across all VM-type objects, so this limit is shared with the policy path and
            // with the host pass.
            int monitoringVmCount = gr.getInstanceCount(
                    MonitoringObject.class,
                    null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VM.getValue() });

            for (VirtualMachine vm : candidateList) {
                String vmVid = InventoryTypeService.toVid(vm);
                boolean hasExist = gr.exists(MonitoringObject.class, new Object[] { "sourceVid", vmVid });
                if (hasExist
                        || isVmTempForScreenshotVerification(vm.getName())
                        || excludedVidList.contains(vmVid)) {
                    continue;
                }
                Set<String> parentVidList = virtualMachineService.collectParents(vm);
                if (Collections.disjoint(excludedVidList, parentVidList) && vm.isAccessible() && !vm.getVmTemplate()) {
                    // Example: with 40 stored VM objects and 3 added here, the next VM is saved
                    // only if 40 + 3 + 1 = 44 is within MAX_MNT_VM.
                    if ((monitoringVmCount + totalVmAddMore + 1) > VmwareConstants.MAX_MNT_VM) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                            hasAlarm = true;
                        }
                    } else {
                        MonitoringObject object = new MonitoringObject()
                                .setSourceId(vm.getId())
                                .setSourceVid(vmVid)
                                .setPosition(candidateList.size())
                                .setParentContainer(monitoringContainer)
                                .setSourceType(VmwareConstants.TYPE.VM.getValue())
                                .setDiscoveryItemId(vm.getDiscoveryItem().getId())
                                .setPolicyRuleGroup(null)
                                .setMonitored(false)
                                .setTemplate(false);
                        gr.save(object);
                        totalVmAddMore++;
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Prunes and refreshes every VM MonitoringObject, looking up each VM by the numeric id parsed
     * from its vid. With auto-remove on, a missing or inaccessible VM loses its row. Otherwise an
     * existing VM has its template state copied to the row when the stored flag is set and
     * differs.
     */
    private void doMonitoringMetricVmIct(boolean autoRemoveNotFound) throws IctServiceException {
        try {
            List<MonitoringObject> monitoringObjects = gr.getMultipleByAttribute(
                    MonitoringObject.class,
                    null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VM.getValue() });
            for (MonitoringObject monitoringObject : monitoringObjects) {
                String vid = monitoringObject.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                VirtualMachine vm = gr.get(VirtualMachine.class, typeId.getTwo());
                // When auto-remove is off, a missing VM falls through to the next test, which
                // needs a non-null VM, so the row is left as it is.
                if ((vm == null || !vm.isAccessible()) && autoRemoveNotFound) {
                    gr.remove(monitoringObject);
                } else if (monitoringObject.getTemplate() != null && vm != null
                        && !(vm.isVmTemplate() == monitoringObject.getTemplate())) {
                    // A stored null template flag is not updated here. Only a true or false value
                    // that disagrees with the VM is rewritten and saved.
                    monitoringObject.setTemplate(vm.isVmTemplate());
                    gr.save(monitoringObject);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Datastore pruning only removes, so it does nothing unless auto-remove is on. Each datastore
     * object whose datastore is missing or inaccessible is removed. Its parent container is
     * removed too when no objects reference it any longer.
     */
    private void doMonitoringMetricDatastoreIct(boolean autoRemoveNotFound) throws IctServiceException {
        try {
            if (!autoRemoveNotFound) {
                return;
            }

            List<MonitoringObject> monitoringObjects = gr.getMultipleByAttribute(
                    MonitoringObject.class,
                    null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VMWARE_DATASTORE.getValue() });
            for (MonitoringObject monitoringObject : monitoringObjects) {
                String vid = monitoringObject.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                Datastore ds = gr.get(Datastore.class, typeId.getTwo());
                if (ds == null || !ds.isAccessible()) {
                    gr.remove(monitoringObject);
                    // Example: a container holds two datastore objects and one is removed. Objects
                    // with that container as sourceParent still count 1, so the container stays.
                    // Only a count of 0 removes it.
                    if (monitoringObject.getParentContainer() != null) {
                        MonitoringContainer container = gr.reattach(monitoringObject.getParentContainer());
                        int count = gr.getInstanceCount(
                                MonitoringObject.class,
                                null,
                                new Object[] { "sourceParent", container });
                        if (count == 0) {
                            gr.remove(container);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Gathers the datacenters and datastore clusters under parent and fetches their datastores in
     * one query. When the walk finds neither, the service is not called and an empty list is
     * returned.
     */
    private List<Datastore> collectChildDatastores(final Identifiable parent, List<String> excludedVidList) throws IctServiceException {
        try {
            Set<Datacenter> datacenters = new HashSet<>(10);
            Set<DatastoreCluster> datastoreClusters = new HashSet<>(10);
            getChildDatastoreContainers(datacenters, datastoreClusters, parent, excludedVidList);
            List<Datastore> dsList;
            if (datacenters.isEmpty() && datastoreClusters.isEmpty()) {
                dsList = Collections.emptyList();
            } else {
                dsList = datastoreService.getByAnyOf(datacenters, datastoreClusters);
            }
            return dsList;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Recursively fills the two accumulator sets according to parent's type. A virtual center
     * contributes only its datacenters, a datacenter contributes itself plus its top-level
     * datastore clusters, and a datastore cluster contributes itself. A folder contributes its
     * child datacenters plus whatever its non-excluded datacenters and subfolders contribute.
     * Other types add nothing.
     */
    private void getChildDatastoreContainers(
            Set<Datacenter> datacenters,
            Set<DatastoreCluster> datastoreClusters,
            Identifiable parent,
            List<String> excludedVidList) throws DatacenterServiceException, DatastoreClusterServiceException, FolderServiceException {
        VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(parent);
        switch (type) {
            case VMWARE_VC:
                datacenters.addAll(datacenterService.getByVc((VirtualCenter) parent));
                break;
            case VMWARE_DATACENTER:
                datacenters.add((Datacenter) parent);
                datastoreClusters.addAll(datastoreClusterService.getTopLevel((Datacenter) parent));
                break;
            case VMWARE_DATASTORE_CLUSTER:
                datastoreClusters.add((DatastoreCluster) parent);
                break;
            case VMWARE_FOLDER:
                // Child datacenters are added before the exclusion check, so an excluded one stays
                // in the set until the filter at the end of this call. It is never recursed into,
                // so its datastore clusters are not collected.
                Collection<Datacenter> childDataCenters = datacenterService.getFolderContents((Folder) parent);
                datacenters.addAll(childDataCenters);
                for (Datacenter datacenter : childDataCenters) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(datacenter))) {
                        continue;
                    }
                    getChildDatastoreContainers(datacenters, datastoreClusters, datacenter, excludedVidList);
                }

                Collection<Folder> folders = folderService.getFolderContents((Folder) parent);
                for (final Folder folder : folders) {
                    // Subfolders are recursed only when not excluded, so an excluded folder's
                    // whole subtree contributes nothing.
                    if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
                        continue;
                    }
                    getChildDatastoreContainers(datacenters, datastoreClusters, folder, excludedVidList);
                }
                break;
            default:
                break;
        }
        // Runs at every recursion level, so excluded entries added by a deeper call or by the
        // cases above are dropped before the result reaches collectChildDatastores. Example: a
        // folder holding DC1 (excluded) and DC2 ends with only DC2.
        if (!excludedVidList.isEmpty()) {
            datacenters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            datastoreClusters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
        }
    }

    /**
     * Finds the candidate hosts. A host folder is expanded into itself plus its non-excluded
     * subfolders, and hosts are fetched by folder. Any other parent is reduced to datacenters,
     * clusters and virtual centers, and hosts are fetched by any of them. An empty list is
     * returned when none are found.
     */
    private List<EsxHost> collectChildHosts(final Identifiable parent, List<String> excludedVidList) throws IctServiceException {
        try {
            List<EsxHost> hostList;
            if (parent instanceof Folder && ((Folder) parent).isHostFolder()) {
                final Folder parentFolder = (Folder) parent;
                Set<Folder> folders = new HashSet<>(2);
                // The starting folder is included as given; only its descendants are checked
                // against the exclusion list.
                folders.add(parentFolder);
                getChildHostFolders(folders, parentFolder, excludedVidList);
                hostList = esxHostService.getByFolders(folders);
            } else {
                Set<Datacenter> datacenters = new HashSet<>(10);
                Set<Cluster> clusters = new HashSet<>(10);
                Set<VirtualCenter> virtualCenters = new HashSet<>(10);
                getChildHostContainers(datacenters, clusters, virtualCenters, parent, excludedVidList);
                if (datacenters.isEmpty() && clusters.isEmpty() && virtualCenters.isEmpty()) {
                    hostList = Collections.emptyList();
                } else {
                    hostList = esxHostService.getByAnyOf(datacenters, clusters, virtualCenters);
                }
            }
            return hostList;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Same walk as the datastore variant, but for host containers. A virtual center adds itself,
     * its datacenters and its clusters. A datacenter adds itself and its clusters, and a cluster
     * adds itself. A folder adds its child datacenters and clusters, then recurses into each
     * non-excluded one and into non-excluded subfolders.
     */
    private void getChildHostContainers(
            Set<Datacenter> datacenters,
            Set<Cluster> clusters,
            Set<VirtualCenter> virtualCenters,
            Identifiable parent,
            List<String> excludedVidList)
            throws DatacenterServiceException, ClusterServiceException, FolderServiceException {
        VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(parent);
        switch (type) {
            case VMWARE_VC:
                virtualCenters.add((VirtualCenter) parent);
                datacenters.addAll(datacenterService.getByVc((VirtualCenter) parent));
                clusters.addAll(clusterService.getByVc((VirtualCenter) parent));
                break;
            case VMWARE_DATACENTER:
                datacenters.add((Datacenter) parent);
                clusters.addAll(clusterService.getForDatacenter((Datacenter) parent));
                break;
            case VMWARE_FOLDER:
                Collection<Datacenter> childDataCenters = datacenterService.getFolderContents((Folder) parent);
                Collection<Cluster> childClusters = clusterService.getFolderContents((Folder) parent);
                datacenters.addAll(childDataCenters);
                clusters.addAll(childClusters);
                for (Datacenter datacenter : childDataCenters) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(datacenter))) {
                        continue;
                    }
                    getChildHostContainers(datacenters, clusters, virtualCenters, datacenter, excludedVidList);
                }

                for (final Cluster cluster : childClusters) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(cluster))) {
                        continue;
                    }
                    getChildHostContainers(datacenters, clusters, virtualCenters, cluster, excludedVidList);
                }

                Collection<Folder> folders = folderService.getFolderContents((Folder) parent);
                for (final Folder folder : folders) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
                        continue;
                    }
                    getChildHostContainers(datacenters, clusters, virtualCenters, folder, excludedVidList);
                }
                break;
            case VMWARE_CLUSTER:
                clusters.add((Cluster) parent);
                break;
            default:
                break;
        }
        // Final filter, applied at every level, that drops excluded datacenters, clusters and
        // virtual centers gathered anywhere in the walk.
        if (!excludedVidList.isEmpty()) {
            datacenters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            clusters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            virtualCenters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
        }
    }

    /**
     * Depth-first walk that adds every subfolder whose vid is not excluded. An excluded folder is
     * neither added nor descended into, so its whole subtree is left out. Any failure, including
     * one from deeper recursion, is rethrown as FolderServiceException.
     */
    private void getChildHostFolders(final Set<Folder> folders, final Folder parentFolder, List<String> excludedVidList)
            throws FolderServiceException {
        try {
            Collection<Folder> childFolders = folderService.getFolderContents(parentFolder);
            for (final Folder folder : childFolders) {
                if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
                    continue;
                }
                folders.add(folder);
                getChildHostFolders(folders, folder, excludedVidList);
            }
        } catch (Throwable t) {
            throw new FolderServiceException(t);
        }
    }

    /**
     * Finds the candidate VMs. A VM folder becomes itself plus its non-excluded subfolders, and
     * VMs are fetched by folder. Other parents are reduced to hosts, clusters and resource pools,
     * with an empty result when the walk finds none of them.
     */
    private List<VirtualMachine> collectChildVirtualMachines(final Identifiable parent, List<String> excludedVidList)
            throws IctServiceException {
        try {
            List<VirtualMachine> vmList;
            if (parent instanceof Folder && ((Folder) parent).isVmFolder()) {
                final Folder parentFolder = (Folder) parent;
                Set<Folder> folders = new HashSet<>(2);
                folders.add(parentFolder);
                getChildVmFolders(folders, parentFolder, excludedVidList);
                vmList = virtualMachineService.getByFolders(folders);
            } else {
                Set<EsxHost> esxHosts = new HashSet<>(10);
                Set<Cluster> clusters = new HashSet<>(10);
                Set<ResourcePool> resourcePools = new HashSet<>(10);
                getChildVmContainers(esxHosts, clusters, resourcePools, parent, excludedVidList);
                if (esxHosts.isEmpty() && clusters.isEmpty() && resourcePools.isEmpty()) {
                    vmList = Collections.emptyList();
                } else {
                    vmList = virtualMachineService.getByAnyOf(esxHosts, clusters, resourcePools);
                }
            }
            return vmList;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Same walk as getChildHostFolders, except that failures propagate unwrapped.
     */
    private void getChildVmFolders(final Set<Folder> folders, Folder parentFolder, List<String> excludedVidList) throws FolderServiceException {
        Collection<Folder> childFolders = folderService.getFolderContents(parentFolder);

        for (final Folder folder : childFolders) {
            if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
                continue;
            }
            folders.add(folder);
            getChildVmFolders(folders, folder, excludedVidList);
        }
    }

    /**
     * Collects VM containers by parent type. A virtual center or datacenter adds its hosts and
     * clusters, a cluster adds its hosts and itself, and a host adds itself. A resource pool adds
     * itself and, recursively, its non-excluded child pools. A folder adds its child hosts and
     * clusters and recurses into each non-excluded one and into non-excluded subfolders.
     */
    private void getChildVmContainers(
            Set<EsxHost> esxHosts,
            Set<Cluster> clusters,
            Set<ResourcePool> resourcePools,
            Identifiable parent,
            List<String> excludedVidList)
            throws EsxHostServiceException, ClusterServiceException, ResourcePoolServiceException, FolderServiceException {
        VmwareConstants.TYPE type = VmwareConstants.TYPE.getByClass(parent);
        switch (type) {
            case VMWARE_VC:
                esxHosts.addAll(esxHostService.getByVc((VirtualCenter) parent));
                clusters.addAll(clusterService.getByVc((VirtualCenter) parent));
                break;
            case VMWARE_DATACENTER:
                esxHosts.addAll(esxHostService.getByDatacenter((Datacenter) parent));
                clusters.addAll(clusterService.getForDatacenter((Datacenter) parent));
                break;
            case VMWARE_FOLDER:
                Collection<EsxHost> childHosts = esxHostService.getFolderContents((Folder) parent);
                Collection<Cluster> childClusters = clusterService.getFolderContents((Folder) parent);
                esxHosts.addAll(childHosts);
                clusters.addAll(childClusters);
                // Recursing into a host only adds it again, which the Set ignores. Recursing into
                // a cluster also brings in that cluster's hosts.
                for (final EsxHost esxHost : childHosts) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(esxHost))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, esxHost, excludedVidList);
                }

                for (final Cluster cluster : childClusters) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(cluster))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, cluster, excludedVidList);
                }

                Collection<Folder> folders = folderService.getFolderContents((Folder) parent);
                for (final Folder folder : folders) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(folder))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, folder, excludedVidList);
                }
                break;
            case VMWARE_CLUSTER:
                esxHosts.addAll(esxHostService.getByCluster((Cluster) parent));
                clusters.add((Cluster) parent);
                break;
            case VMWARE_ESX:
                esxHosts.add((EsxHost) parent);
                break;
            case VMWARE_RESOURCE_POOL:
                resourcePools.add((ResourcePool) parent);
                Collection<ResourcePool> childPools = resourcePoolService.getResourcePoolContents((ResourcePool) parent);
                for (final ResourcePool resourcePool : childPools) {
                    if (excludedVidList.contains(InventoryTypeService.toVid(resourcePool))) {
                        continue;
                    }
                    getChildVmContainers(esxHosts, clusters, resourcePools, resourcePool, excludedVidList);
                }
                break;
            default:
                break;
        }
        // Excluded hosts, clusters and pools are removed from the accumulators at every level,
        // including those added in bulk by the virtual center, datacenter and cluster cases.
        if (!excludedVidList.isEmpty()) {
            esxHosts.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            clusters.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
            resourcePools.removeIf(it -> excludedVidList.contains(InventoryTypeService.toVid(it)));
        }
    }

    /**
     * Matches VM names that end with the screenshot-verification suffix. Null or empty names
     * return false, so unnamed VMs are never treated as such.
     */
    protected boolean isVmTempForScreenshotVerification(String vmName) {
        return (vmName == null || vmName.isEmpty()) ? false : vmName.endsWith("-recovered-only-for-sv");
    }

    /**
     * Container pass for one alert template, using only that template's own excluded vids.
     * Containers whose item has vanished are removed together with their alert objects. ESX
     * containers whose host is inaccessible are removed when auto-remove is on, after their alert
     * history is cleared. The remaining containers are expanded unless the license has expired.
     */
    private void doAlertTemplateContainerIct(AlertTemplate alertTemplate, boolean autoRemoveNotFound) throws IctServiceException {
        try {
            final Long alertId = alertTemplate.getId();
            List<AlertContainer> alertContainers = gr.getMultipleByAttribute(
                    AlertContainer.class,
                    null,
                    new Object[] { "alertId", alertId });
            List<AlertExcludedVid> alertExcludedVids = gr.getMultipleByAttribute(
                    AlertExcludedVid.class,
                    null,
                    new Object[] { "alertId", alertId });
            List<String> excludedVidList =
                    alertExcludedVids.stream().map(item -> item.getExcludedVid()).collect(Collectors.toList());

            for (AlertContainer alertContainer : alertContainers) {
                String vid = alertContainer.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, vid);
                if (sourceLu == null) {
                    // For a vanished item, alert history is cleared only when it is an ESX
                    // container that is monitored and auto-remove is on. The container and its
                    // objects are removed in every case.
                    if (VmwareConstants.TYPE.VMWARE_ESX.getValue().equals(typeId.getOne()) && alertContainer.getMonitored()
                            && autoRemoveNotFound) {
                        runCleanupAlertHistory(alertId, vid);
                    }
                    List<AlertObject> alertObjects = gr.getMultipleByAttribute(
                            AlertObject.class,
                            null,
                            new Object[] { "sourceParent", alertContainer });
                    if (!alertObjects.isEmpty()) {
                        gr.remove(alertObjects);
                    }
                    gr.remove(gr.reattach(alertContainer));
                    continue;
                } else if (VmwareConstants.TYPE.VMWARE_ESX.getValue().equals(typeId.getOne())
                        && !((EsxHost) sourceLu).isAccessible()
                        && autoRemoveNotFound) {
                    // For VM templates, the history of every child VM is cleared before the
                    // objects are removed, so no history rows remain for this template and those
                    // VMs.
                    if (AlertTemplate.ALERT_TYPE.VM.equals(alertTemplate.getType())) {
                        List<AlertObject> alertObjects = gr.getMultipleByAttribute(
                                AlertObject.class,
                                null,
                                new Object[] { "sourceParent", alertContainer });
                        for (AlertObject obj : alertObjects) {
                            runCleanupAlertHistory(alertId, obj.getSourceVid());
                        }
                        gr.remove(alertObjects);
                    }
                    runCleanupAlertHistory(alertId, alertContainer.getSourceVid());
                    gr.remove(alertContainer);
                    continue;
                }

                // Only the expiry check applies here, without the grace-period check used by the
                // metric container pass, so expansion stops as soon as the license expires.
                if (licensingService.isExpiredLicense()) {
                    continue;
                }

                // Hosts are added for every template type that reaches this point, and VM
                // templates also get the VM pass.
                addNewEsxHostsAlertTemplate(alertTemplate, alertContainer, sourceLu, excludedVidList);
                if (AlertTemplate.ALERT_TYPE.VM.equals(alertTemplate.getType())) {
                    addNewVMsAlertTemplate(alertTemplate, alertContainer, sourceLu, excludedVidList);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds AlertContainer rows for new, usable hosts under sourceLu. For VM templates it also adds
     * an AlertObject for each usable VM on each added host. Limits are counted within this
     * template: hosts among its ESX containers, and VMs among all its alert objects.
     */
    private void addNewEsxHostsAlertTemplate(
            AlertTemplate alertTemplate,
            AlertContainer alertContainer,
            Identifiable sourceLu,
            List<String> excludedVidList)
            throws IctServiceException {
        try {
            final Long alertId = alertTemplate.getId();
            // One timestamp marks every row added in this call, so they all share the same Added
            // value.
            DateTime addedDate = DateTime.now();
            List<EsxHost> candidateList = collectChildHosts(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalVmAddMore = 0;
            int totalHostAddMore = 0;
            int hostCount = gr.getInstanceCount(
                    AlertContainer.class,
                    null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VMWARE_ESX, "alertId", alertId });

            // For non-VM templates, vmCount stays 0 and the VM branch below does not run.
            int vmCount = 0;
            if (AlertTemplate.ALERT_TYPE.VM.equals(alertTemplate.getType())) {
                vmCount = gr.getInstanceCount(AlertObject.class, null, new Object[] { "alertId", alertId });
            }

            for (EsxHost esxHost : candidateList) {
                String vid = InventoryTypeService.toVid(esxHost);
                boolean hasExist = gr.exists(AlertContainer.class, new Object[] { "sourceVid", vid });
                if (hasExist || excludedVidList.contains(vid)) {
                    continue;
                }
                Set<String> parentVidList = esxHostService.collectParents(esxHost);
                if (Collections.disjoint(excludedVidList, parentVidList) && esxHost.getCondition().isNormal()
                        && esxHost.isAccessible()) {
                    // Example: with 4 stored hosts for this template and 1 added so far, the next
                    // host needs 4 + 1 + 1 = 6 to be within MAX_MNT_HOST.
                    if ((hostCount + totalHostAddMore + 1) > VmwareConstants.MAX_MNT_HOST) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.HOSTS);
                            hasAlarm = true;
                        }
                    } else {
                        AlertContainer object = new AlertContainer()
                                .setAlertId(alertId)
                                .setSourceId(esxHost.getId())
                                .setSourceVid(vid)
                                .setDiscoveryItemId(esxHost.getDiscoveryItem().getId())
                                .setPosition(candidateList.size())
                                .setMonitored(true)
                                .setAdded(addedDate)
                                .setSourceType(VmwareConstants.TYPE.VMWARE_ESX);
                        gr.save(object);
                        totalHostAddMore++;

                        if (AlertTemplate.ALERT_TYPE.VM.equals(alertTemplate.getType())) {
                            // Works like the metric host pass. The host's VMs are gathered with an
                            // empty exclusion list, filtered only by name, accessibility and
                            // template state, and parented to the container being expanded.
                            List<VirtualMachine> candidateVMList = collectChildVirtualMachines(esxHost, new ArrayList<>());
                            for (VirtualMachine vm : candidateVMList) {
                                String vmVid = InventoryTypeService.toVid(vm);
                                if (!isVmTempForScreenshotVerification(vm.getName()) && vm.isAccessible() && !vm.getVmTemplate()) {
                                    if ((vmCount + totalVmAddMore + 1) > VmwareConstants.MAX_MNT_VM) {
                                        if (!hasAlarm) {
                                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                                            hasAlarm = true;
                                        }
                                    } else {
                                        AlertObject vmobject = new AlertObject()
                                                .setAlertId(alertId)
                                                .setSourceId(vm.getId())
                                                .setSourceVid(vmVid)
                                                .setTemplate(false)
                                                .setPosition(candidateList.size())
                                                .setSourceType(VmwareConstants.TYPE.VM)
                                                .setSourceParent(alertContainer)
                                                .setDiscoveryItemId(vm.getDiscoveryItem().getId())
                                                .setAdded(addedDate);
                                        gr.save(vmobject);
                                        totalVmAddMore++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds AlertObject rows for new, usable VMs under sourceLu for this template. Each row is
     * parented to alertContainer and stamped with the current time when it is built.
     */
    private void addNewVMsAlertTemplate(AlertTemplate alertTemplate, AlertContainer alertContainer, Identifiable sourceLu, List<String> excludedVidList)
            throws IctServiceException {
        try {
            final Long alertId = alertTemplate.getId();
            List<VirtualMachine> candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalVmAddMore = 0;

            // Counts all of this template's alert objects, so the VM limit applies per template.
            int vmCount = gr.getInstanceCount(AlertObject.class, null, new Object[] { "alertId", alertId });

            for (VirtualMachine vm : candidateList) {
                String vmVid = InventoryTypeService.toVid(vm);
                boolean hasExist = gr.exists(AlertObject.class, new Object[] { "sourceVid", vmVid });
                if (hasExist
                        || isVmTempForScreenshotVerification(vm.getName())
                        || excludedVidList.contains(vmVid)) {
                    continue;
                }

                Set<String> parentVidList = virtualMachineService.collectParents(vm);
                if (Collections.disjoint(excludedVidList, parentVidList) && vm.isAccessible() && !vm.getVmTemplate()) {
                    if ((vmCount + totalVmAddMore + 1) > VmwareConstants.MAX_MNT_VM) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                            hasAlarm = true;
                        }
                    } else {
                        AlertObject object = new AlertObject()
                                .setAlertId(alertId)
                                .setSourceId(vm.getId())
                                .setSourceVid(vmVid)
                                .setTemplate(false)
                                .setPosition(candidateList.size())
                                .setSourceType(VmwareConstants.TYPE.VM)
                                .setSourceParent(alertContainer)
                                .setDiscoveryItemId(vm.getDiscoveryItem().getId())
                                .setAdded(DateTime.now());
                        gr.save(object);
                        totalVmAddMore++;
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Prunes and refreshes a template's alert objects as VMs. With auto-remove on, a missing or
     * inaccessible VM has its alert history cleared and its object removed. Otherwise a stored
     * non-null template flag is corrected to match the VM.
     */
    private void doAlertTemplateVmIct(AlertTemplate alertTemplate, boolean autoRemoveNotFound) throws IctServiceException {
        try {
            final Long alertId = alertTemplate.getId();
            List<AlertObject> alertObjects = gr.getMultipleByAttribute(
                    AlertObject.class,
                    null,
                    new Object[] { "alertId", alertId });
            for (AlertObject alertObject : alertObjects) {
                String vid = alertObject.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                VirtualMachine vm = gr.get(VirtualMachine.class, typeId.getTwo());
                if ((vm == null || !vm.isAccessible()) && autoRemoveNotFound) {
                    runCleanupAlertHistory(alertId, vid);
                    gr.remove(alertObject);
                } else if (alertObject.getTemplate() != null && vm != null && !(vm.isVmTemplate() == alertObject.getTemplate())) {
                    alertObject.setTemplate(vm.isVmTemplate());
                    gr.save(alertObject);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * For datastore templates with auto-remove on, each alert object whose datastore is missing or
     * inaccessible has its history cleared and is then removed. No container handling follows.
     */
    private void doAlertTemplateDatastoreIct(AlertTemplate alertTemplate, boolean autoRemoveNotFound) throws IctServiceException {
        try {
            if (!autoRemoveNotFound) {
                return;
            }

            final Long alertId = alertTemplate.getId();
            List<AlertObject> alertObjects = gr.getMultipleByAttribute(
                    AlertObject.class,
                    null,
                    new Object[] { "alertId", alertId });
            for (AlertObject alertObject : alertObjects) {
                String vid = alertObject.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                Datastore ds = gr.get(Datastore.class, typeId.getTwo());
                if (ds == null || !ds.isAccessible()) {
                    runCleanupAlertHistory(alertId, vid);
                    gr.remove(alertObject);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Deletes the AlertHistory rows matching both the template id and the vid, leaving the history
     * of other templates for the same item intact.
     */
    private void runCleanupAlertHistory(final Long alertId, String vid) {
        gr.removeByAttribute(
                AlertHistory.class,
                null,
                new Object[] { "alertId", alertId, "sourceVid", vid });
    }

    /**
     * Container pass for one report, using the report's own excluded vids. A container is removed
     * when its item has vanished, or when its item is an inaccessible ESX host or virtual center
     * while auto-remove is on. VM and PROTECTION reports also lose the report objects under such
     * containers. The remaining containers are expanded unless the license has expired.
     */
    private void doMonitoringReportContainerIct(MonitoringReport monitoringReport, boolean autoRemoveNotFound) throws IctServiceException {
        try {
            final Long reportId = monitoringReport.getId();
            List<MonitoringReportContainer> containers = gr.getMultipleByAttribute(
                    MonitoringReportContainer.class,
                    null,
                    new Object[] { "reportId", reportId });
            List<MonitoringReportExcludedVid> alertExcludedVids =
                    gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, new Object[] { "reportId", reportId });
            List<String> excludedVidList =
                    alertExcludedVids.stream().map(item -> item.getExcludedVid()).collect(Collectors.toList());

            for (MonitoringReportContainer container : containers) {
                String vid = container.getSourceVid();
                Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, vid);
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                if (sourceLu == null) {
                    List<MonitoringReportObject> rObjects = gr.getMultipleByAttribute(
                            MonitoringReportObject.class,
                            null,
                            new Object[] { "sourceParent", container });
                    if (!rObjects.isEmpty()) {
                        gr.remove(rObjects);
                    }
                    gr.remove(gr.reattach(container));
                    continue;
                } else if (VmwareConstants.TYPE.VMWARE_ESX.getValue().equals(typeId.getOne())
                        && !((EsxHost) sourceLu).isAccessible()
                        && autoRemoveNotFound) {
                    // Report objects are cleared here only for VM and PROTECTION reports, the
                    // types for which this class adds them.
                    if (MonitoringReport.REPORT_TYPE.VM.equals(monitoringReport.getType())
                            || MonitoringReport.REPORT_TYPE.PROTECTION.equals(monitoringReport.getType())) {
                        List<MonitoringReportObject> rObjects = gr.getMultipleByAttribute(
                                MonitoringReportObject.class,
                                null,
                                new Object[] { "sourceParent", container });
                        gr.remove(rObjects);
                    }
                    gr.remove(container);
                    continue;
                } else if (VmwareConstants.TYPE.VMWARE_VC.getValue().equals(typeId.getOne())
                        && !((VirtualCenter) sourceLu).isAccessible()
                        && autoRemoveNotFound) {
                    // Same handling for an inaccessible virtual center. The cast relies on the vid
                    // type having been checked first in the condition.
                    if (MonitoringReport.REPORT_TYPE.VM.equals(monitoringReport.getType())
                            || MonitoringReport.REPORT_TYPE.PROTECTION.equals(monitoringReport.getType())) {
                        List<MonitoringReportObject> rObjects = gr.getMultipleByAttribute(
                                MonitoringReportObject.class,
                                null,
                                new Object[] { "sourceParent", container });
                        gr.remove(rObjects);
                    }
                    gr.remove(container);
                    continue;
                }
                if (licensingService.isExpiredLicense()) {
                    continue;
                }

                // INFRASTRUCTURE reports get no new hosts, HOST reports get no new VMs, and
                // PROTECTION and VM reports get both passes.
                if (!MonitoringReport.REPORT_TYPE.INFRASTRUCTURE.equals(monitoringReport.getType())) {
                    addNewEsxHostsMonitoringReport(monitoringReport, container, sourceLu, excludedVidList);
                }
                if (MonitoringReport.REPORT_TYPE.PROTECTION.equals(monitoringReport.getType())
                        || MonitoringReport.REPORT_TYPE.VM.equals(monitoringReport.getType())) {
                    addNewVmsMonitoringReport(monitoringReport, container, sourceLu, excludedVidList);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds a MonitoringReportContainer for each new, usable host under sourceLu. For PROTECTION
     * and VM reports it also adds a MonitoringReportObject for each usable VM on those hosts. Host
     * limits count this report's ESX containers, and VM limits count all of its report objects.
     */
    private void addNewEsxHostsMonitoringReport(
            MonitoringReport monitoringReport,
            MonitoringReportContainer container,
            Identifiable sourceLu,
            List<String> excludedVidList)
            throws IctServiceException {
        try {
            final Long reportId = monitoringReport.getId();
            DateTime addedDate = DateTime.now();
            List<EsxHost> candidateList = collectChildHosts(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalVmAddMore = 0;
            int totalHostAddMore = 0;
            // Scoped to this report, so each report has its own host budget under MAX_MNT_HOST.
            int hostCount = gr.getInstanceCount(MonitoringReportContainer.class, null,
                    new Object[] { "sourceType", VmwareConstants.TYPE.VMWARE_ESX, "reportId", reportId });

            int vmCount = 0;
            if (MonitoringReport.REPORT_TYPE.PROTECTION.equals(monitoringReport.getType())
                    || MonitoringReport.REPORT_TYPE.VM.equals(monitoringReport.getType())) {
                vmCount = gr.getInstanceCount(MonitoringReportObject.class, null, new Object[] { "reportId", reportId });
            }

            for (EsxHost esxHost : candidateList) {
                String vid = InventoryTypeService.toVid(esxHost);
                boolean hasExist = gr.exists(MonitoringReportContainer.class, new Object[] { "sourceVid", vid });
                if (hasExist || excludedVidList.contains(vid)) {
                    continue;
                }
                Set<String> parentVidList = esxHostService.collectParents(esxHost);
                if (Collections.disjoint(excludedVidList, parentVidList) && esxHost.getCondition().isNormal()
                        && esxHost.isAccessible()) {
                    if ((hostCount + totalHostAddMore + 1) > VmwareConstants.MAX_MNT_HOST) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.HOSTS);
                            hasAlarm = true;
                        }
                    } else {
                        MonitoringReportContainer object = new MonitoringReportContainer()
                                .setReportId(reportId)
                                .setSourceVid(vid)
                                .setPosition(candidateList.size())
                                .setMonitored(true)
                                .setDiscoveryItemId(esxHost.getDiscoveryItem().getId())
                                .setAdded(addedDate)
                                .setSourceType(VmwareConstants.TYPE.VMWARE_ESX);
                        gr.save(object);
                        totalHostAddMore++;

                        if (MonitoringReport.REPORT_TYPE.PROTECTION.equals(monitoringReport.getType())
                                || MonitoringReport.REPORT_TYPE.VM.equals(monitoringReport.getType())) {
                            List<VirtualMachine> candidateVMList = collectChildVirtualMachines(esxHost, new ArrayList<>());
                            for (VirtualMachine vm : candidateVMList) {
                                String vmVid = InventoryTypeService.toVid(vm);
                                // Screenshot-suffixed, inaccessible and template VMs are skipped
                                // with continue. This is the inverse of the combined test used in
                                // the metric and alert host passes.
                                if (isVmTempForScreenshotVerification(vm.getName()) || !vm.isAccessible() || vm.getVmTemplate()) {
                                    continue;
                                }
                                if ((vmCount + totalVmAddMore + 1) > VmwareConstants.MAX_MNT_VM) {
                                    if (!hasAlarm) {
                                        monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                                        hasAlarm = true;
                                    }
                                } else {
                                    // Report objects carry no source id or type, only the vid,
                                    // discovery item, position, parent container and the shared
                                    // timestamp.
                                    MonitoringReportObject vmobject = new MonitoringReportObject()
                                            .setReportId(reportId)
                                            .setSourceVid(vmVid)
                                            .setDiscoveryItemId(vm.getDiscoveryItem().getId())
                                            .setPosition(candidateList.size())
                                            .setSourceParent(container).setTemplate(false)
                                            .setAdded(addedDate);
                                    gr.save(vmobject);
                                    totalVmAddMore++;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Adds report objects for new VMs under sourceLu, with the same skip rules and the same
     * per-report VM limit as the alert VM pass. Each row is stamped when it is built.
     */
    private void addNewVmsMonitoringReport(MonitoringReport monitoringReport, MonitoringReportContainer container, Identifiable sourceLu,
            List<String> excludedVidList)
            throws IctServiceException {
        try {
            final Long reportId = monitoringReport.getId();
            List<VirtualMachine> candidateList = collectChildVirtualMachines(sourceLu, excludedVidList);
            boolean hasAlarm = false;
            int totalVmAddMore = 0;

            // Counts this report's objects, giving each report its own VM budget.
            int vmCount = gr.getInstanceCount(MonitoringReportObject.class, null, new Object[] { "reportId", reportId });

            for (VirtualMachine vm : candidateList) {
                String vmVid = InventoryTypeService.toVid(vm);

                boolean hasExist = gr.exists(MonitoringReportObject.class, new Object[] { "sourceVid", vmVid });
                if (hasExist || isVmTempForScreenshotVerification(vm.getName()) || excludedVidList.contains(vmVid)) {
                    continue;
                }
                Set<String> parentVidList = virtualMachineService.collectParents(vm);
                if (Collections.disjoint(excludedVidList, parentVidList) && vm.isAccessible() && !vm.getVmTemplate()) {
                    if ((vmCount + totalVmAddMore + 1) > VmwareConstants.MAX_MNT_VM) {
                        if (!hasAlarm) {
                            monitoringService.resetAndGenerateEventError335(EventError335.NAME_TYPE.VMS);
                            hasAlarm = true;
                        }
                    } else {
                        MonitoringReportObject object = new MonitoringReportObject()
                                .setReportId(reportId)
                                .setSourceVid(vmVid)
                                .setDiscoveryItemId(vm.getDiscoveryItem().getId())
                                .setPosition(candidateList.size())
                                .setSourceParent(container)
                                .setTemplate(false)
                                .setAdded(DateTime.now());
                        gr.save(object);
                        totalVmAddMore++;
                    }
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Prunes a report's objects as VMs and refreshes their template flag. Unlike the metric and
     * alert versions, the flag is set on every object whose VM exists, whether or not it changed.
     * The collected objects are saved together in one call at the end.
     */
    private void doMonitoringReportVmIct(MonitoringReport monitoringReport, boolean autoRemoveNotFound) throws IctServiceException {
        try {
            final Long monitoringReportId = monitoringReport.getId();
            List<MonitoringReportObject> mrObjects = gr.getMultipleByAttribute(
                    MonitoringReportObject.class,
                    null,
                    new Object[] { "reportId", monitoringReportId });

            List<MonitoringReportObject> modifiedObjs = new ArrayList<>();
            for (MonitoringReportObject mrObject : mrObjects) {
                String vid = mrObject.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                VirtualMachine vm = gr.get(VirtualMachine.class, typeId.getTwo());
                if ((vm == null || !vm.isAccessible()) && autoRemoveNotFound) {
                    gr.remove(mrObject);
                } else if (vm != null) {
                    mrObject.setTemplate(vm.getVmTemplate());
                    modifiedObjs.add(mrObject);
                }
            }
            if (!modifiedObjs.isEmpty()) {
                // One batch save after the loop, skipped when no object's VM was found.
                gr.save(modifiedObjs);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * For datastore reports with auto-remove on, removes report objects whose datastore is missing
     * or inaccessible. Containers are left alone.
     */
    private void doMonitoringReportDatastoreIct(MonitoringReport monitoringReport, boolean autoRemoveNotFound) throws IctServiceException {
        try {
            if (!autoRemoveNotFound) {
                return;
            }

            final Long mrId = monitoringReport.getId();
            List<MonitoringReportObject> mrObjects = gr.getMultipleByAttribute(
                    MonitoringReportObject.class,
                    null,
                    new Object[] { "reportId", mrId });
            for (MonitoringReportObject mrObject : mrObjects) {
                String vid = mrObject.getSourceVid();
                Pair<String, Long> typeId = InventoryTypeService.fromVid(vid);
                Datastore ds = gr.get(Datastore.class, typeId.getTwo());
                if (ds == null || !ds.isAccessible()) {
                    gr.remove(mrObject);
                }
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
