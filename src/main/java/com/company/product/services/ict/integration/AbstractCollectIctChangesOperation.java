/*
 * Checks the source items that jobs and site recovery actions protect against the current
 * inventory, and turns the findings into run decisions, inventory modifications and alarms. The
 * public entry points reattach the parent, gather unavailable parent items and hand each source
 * object to the subclass's doCheckSourceObjectForIct. The protected check helpers and
 * postprocessCheckResponse are the pieces such a hook can combine. Each helper returns a run and
 * retry pair while writing modifications, flags and unavailable parent items into a shared
 * RunIctOnSourceObjectResponse. Subclasses adapt validity, component and replica migration checks
 * through hooks whose defaults change nothing.
 */
package com.company.product.services.ict.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.alarmTracking.model.UnsupportedChildVersionTrackingAware;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.CheckIctChangesResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.JobRunInCompatibilityModeAlarm;
import com.company.product.services.ict.events.LuNotAvailableAlarm;
import com.company.product.services.ict.events.ReplicaVmNotAvailableRunAlarm;
import com.company.product.services.ict.events.ReplicaVmNotFoundRunAlarm;
import com.company.product.services.ict.events.SourceItemNotAvailableRunAlarm;
import com.company.product.services.ict.events.SourceItemNotAvailableRunViaProxyAlarm;
import com.company.product.services.ict.events.SourceItemNotFoundRunAlarm;
import com.company.product.services.ict.events.SourceVmResideOnNotSupportedHostVersion;
import com.company.product.services.ict.events.TenantSourceVmResideOnNotSupportedHostVersion;
import com.company.product.services.ict.events.VmDisksExtendedAlarm;
import com.company.product.services.ict.events.VmMappingsRemovedEvent;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.events.VmNoMappedDisksRunAlarm;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.model.RemoveSourceItemModification;
import com.company.product.services.ict.utility.CheckRequest;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.SiteRecoveryActionService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.HasPolicyRuleGroup;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError12;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base for ICT operations that check the source items of jobs and site recovery actions
 * against the inventory and collect the resulting modifications and alarms.
 */
public abstract class AbstractCollectIctChangesOperation {

    /**
     * Receives every alarm and log message written here; the qualifier selects the ICT-specific
     * alerter bean.
     */
    @Autowired
    @Qualifier("AlerterIct")
    protected Alerter alerter;

    /**
     * Resolver behind every inventory lookup, reattach and attribute query in this class.
     */
    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Used only by checkLatestSavepoint to pick the savepoint that disk and NIC mappings are
     * compared against.
     */
    @Autowired
    protected SavepointService savepointService;

    @Autowired
    protected SiteRecoveryActionService siteRecoveryActionService;

    /**
     * Supplies the source objects of a job including their children for checkJobForIct.
     */
    @Autowired
    protected JobService jobService;

    /**
     * Checks every source object of a job, including child objects supplied by the job service,
     * together with the job's containers. The job is reattached through the resolver before its
     * collections are read. Any throwable, including an IctServiceException from the shared check,
     * is wrapped in a new IctServiceException.
     */
    @Transactional(readOnly = true)
    public CheckIctChangesResponse checkJobForIct(Job job, IctService.REASON reason) throws IctServiceException {
        try {
            job = gr.reattach(job);
            return checkSourceParentForIct(job, job.getContainers(), jobService.getSourceObjectsIncludeChildren(job), reason);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Works like checkJobForIct for a site recovery action, but uses the action's own object list
     * directly rather than one expanded with children.
     */
    @Transactional(readOnly = true)
    public CheckIctChangesResponse checkSiteRecoveryActionForIct(SiteRecoveryAction action, IctService.REASON reason)
            throws IctServiceException {
        try {
            action = gr.reattach(action);
            return checkSourceParentForIct(action, action.getContainers(), action.getObjects(), reason);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Checks a single source object through the subclass hook. Only for a job run, it then raises
     * one unavailable-parent alarm per entry of the response's not-available map. Alarms are sent
     * after the whole check, so a failure inside the hook sends none.
     */
    @Transactional(readOnly = true)
    public RunIctOnSourceObjectResponse checkSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = doCheckSourceObjectForIct(request);
            // A null map means the hook recorded no unavailable parent items.
            if (IctService.REASON.JOB_RUN.equals(request.getReason()) && response.getNotAvailableLus() != null) {
                for (String vid : response.getNotAvailableLus().keySet()) {
                    NotAvailableItemInfo luInfo = response.getNotAvailableLus().get(vid);
                    sendLuNotAvailableAlarm(request.getSourceObjectParent(), luInfo);
                }
            }
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Subclass hook that performs the actual per-object check. When called from
     * checkSourceParentForIct it receives activity NONE, so alarms guarded by a run check are not
     * raised there.
     */
    protected abstract RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException;

    /**
     * Walks from the given item up through its parents, including the item itself, and returns the
     * topmost one whose condition is not normal, or null when every item on the chain is normal.
     * Example: a disk (normal) under a VM (inaccessible) under a host (inaccessible) under a
     * cluster (normal) yields the host, because the later, higher match overwrites the VM.
     */
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        Hierarchical lastNotAccessible = null;
        while (item != null) {
            if (!item.getCondition().isNormal()) {
                lastNotAccessible = item;
            }
            if (item.getParent() == null) {
                break;
            }
            item = item.getParent();
        }
        // The cast requires that the chosen Hierarchical item also be Identifiable.
        return lastNotAccessible == null ? null : new NotAvailableItemInfo((Identifiable) lastNotAccessible,
                lastNotAccessible.getCondition());
    }

    /**
     * Enum class whose types decide which container vids checkSourceParentForIct inspects;
     * containers of other types are ignored.
     */
    protected abstract Class<? extends Enum> getValidTypeClass();

    /**
     * Resolves the job behind the parent and raises an error alarm naming the unavailable item and
     * its condition.
     */
    @SuppressWarnings("unchecked")
    private void sendLuNotAvailableAlarm(Identifiable sourceParent, NotAvailableItemInfo luInfo) throws Exception {
        Job job = ictOperationUtilityService.getJob(sourceParent);
        alerter.alarmError(EventConstants.SOURCE.ICT, new LuNotAvailableAlarm(job, luInfo.getItem(), luInfo.getCondition()));
    }

    /**
     * Folds several CheckResult values into the response with a fixed precedence: SKIP beats FAIL,
     * FAIL beats FORCE_INITIAL, and NEUTRAL changes nothing. The response's existing run takes
     * part too. Retry always comes from the result that last set the run. Example: results FAIL,
     * SKIP, FORCE_INITIAL give SKIP with SKIP's retry, and FORCE_INITIAL is ignored because the
     * run is already SKIP. Among equal ranks the later result wins, since a SKIP, FAIL or
     * FORCE_INITIAL is not blocked by an earlier one of the same kind.
     */
    protected void postprocessCheckResponse(RunIctOnSourceObjectResponse response, List<CheckResult> checkResultList) {
        for (CheckResult cr : checkResultList) {
            switch (cr.getRun()) {
                case NEUTRAL:
                    continue;
                case SKIP:
                    //SKIP overrides any previous status
                    response.setRun(RunIctOnSourceObjectResponse.RUN.SKIP).setRetry(cr.getRetry());
                    continue;
                case FAIL:
                    //FAIL overrides any previous status except SKIP
                    if (response.getRun() != RunIctOnSourceObjectResponse.RUN.SKIP) {
                        response.setRun(RunIctOnSourceObjectResponse.RUN.FAIL).setRetry(cr.getRetry());
                    }
                    continue;
                case FORCE_INITIAL:
                    //FORCE_INITIAL overrides any previous status except SKIP and FAIL
                    if (response.getRun() != RunIctOnSourceObjectResponse.RUN.SKIP && response.getRun() != RunIctOnSourceObjectResponse.RUN.FAIL) {
                        response.setRun(RunIctOnSourceObjectResponse.RUN.FORCE_INITIAL).setRetry(cr.getRetry());
                    }
                    continue;
                // Any other run value aborts the whole fold with FeatureNotSupportedException.
                default:
                    throw new FeatureNotSupportedException("unknown run type: " + cr.getRun());
            }
        }
    }

    /**
     * The recovery check is the latest-savepoint check with disk and NIC mappings checked and the
     * root disk flag for savepoint selection off.
     */
    protected CheckResult checkRecovery(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                        SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {

        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }

    /**
     * Checks an item that keeps savepoints against its selected savepoint. An item missing from
     * the inventory fails with retry prohibited. Items without savepoints, and objects already
     * pinned to a savepoint vid, return NEUTRAL without further checks. The disk mapping result
     * replaces the run only when it is not NEUTRAL. The NIC check affects only the response.
     */
    protected CheckResult checkLatestSavepoint(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                               SourceObject sourceObject, Identifiable sourceObjectParent, boolean checkDisk, boolean checkNic, boolean checkRootDisk) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        Identifiable sourceObjectItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (sourceObjectItem == null) {
            alerter.l7error(ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent), "services.job.ict.cannot.find.so.item", sourceObject.getSourceVid());
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        } else if ((sourceObjectItem instanceof HasSavepoints) && sourceObject.getSavepointVid() == null) {
            try {
                // The map goes to the disk and NIC checks, and whatever entries remain afterwards
                // are reported as removed mappings.
                Map<String, ComponentMapping> mappingsToRemove = sourceObject.getComponentVidToMapping();
                SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, (HasSavepoints) (Identifiable) (HasSavepoints) sourceObjectItem, checkRootDisk);
                // With no savepoint, or an inaccessible one, the result stays NEUTRAL and no
                // mapping changes are reported.
                if (spSelectionResult.hasSavepoint() && spSelectionResult.getSavepoint().isAccessible()) {
                    if (checkDisk) {
                        CheckResult checkResult = ictOperationUtilityService.checkDiskMappings(sourceObject, sourceObjectParent, sourceObjectItem, spSelectionResult.getSavepoint(),
                                activity, reason, mappingsToRemove, response);

                        if (checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                            run = checkResult.getRun();
                            retry = checkResult.getRetry();
                        }
                    }

                    if (checkNic) {
                        ictOperationUtilityService.checkNicMappings(sourceObject, sourceObjectParent, sourceObjectItem, spSelectionResult.getSavepoint(),
                                mappingsToRemove, response);
                    }

                    if (!mappingsToRemove.isEmpty()) {
                        response.addToModification(new VmMappingsRemovedEvent(mappingsToRemove.values()));
                    }
                }
            } catch (SavepointServiceException e) {
                alerter.error(e.getMessage());
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Checks a source given as a backup object; vids of any other type return NEUTRAL at once.
     * Missing in the database gives a removal modification and SKIP. An INACCESSIBLE or NOT_FOUND
     * condition gives FAIL. Inaccessible while the parent is accessible gives FAIL with an alarm
     * on run checks. Inaccessible under an inaccessible parent gives FAIL and records that parent.
     * Every non-neutral outcome prohibits retry.
     */
    protected CheckResult updateSourceBo(Identifiable sourceObjectParent,
                                         String sourceVid,
                                         EventConstants.ACTIVITY activity,
                                         RunIctOnSourceObjectResponse response) throws Exception {
        // Activity NONE marks a collection-only check, as issued by checkSourceParentForIct.
        // Alarms are raised only for other activities, while run, retry and flags are set either
        // way.
        boolean isRunCheck = !EventConstants.ACTIVITY.NONE.equals(activity);
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        if (!InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, sourceVid)) {
            return new CheckResult(run, retry);
        }
        BackupObject sourceBo = (BackupObject) InventoryUtils.get(gr, sourceVid);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
        if (sourceBo == null) {
            alerter.l7error(logPrefixOptions, "services.job.ict.bo.inaccessible3", sourceVid);
            response.addToModification(new RemoveSourceItemModification(sourceVid, sourceVid, RemoveSourceItemModification.CAUSE.MISSING_IN_DB));
            run = RunIctOnSourceObjectResponse.RUN.SKIP;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
        } else {
            boolean boExists = true;
            if (sourceBo.getCondition().equals(Hierarchical.CONDITION.INACCESSIBLE)
                    || sourceBo.getCondition().equals(Hierarchical.CONDITION.NOT_FOUND)) {
                boExists = false;
            }
            if (!boExists) {
                if (isRunCheck) {
                    alerter.alarmError(
                            EventConstants.SOURCE.ICT,
                            new SourceItemNotFoundRunAlarm(job, sourceBo, eventRenderingService.describe(activity, hvType, sourceVid))
                    );
                }
                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
                response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
            }
            // Reachable only for conditions other than INACCESSIBLE and NOT_FOUND, since boExists
            // is false for those two.
            if (isRunCheck && boExists && !sourceBo.isAccessible() && sourceBo.getParent().isAccessible()) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.bo.inaccessible2", sourceBo.getCondition(), sourceBo.getName(),
                        sourceBo.getId());
                alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunAlarm(job, sourceBo, sourceBo.getCondition(),
                        eventRenderingService.describe(activity, hvType)));
                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            }
            // Runs regardless of activity and of the earlier blocks, so an INACCESSIBLE backup
            // object under an inaccessible parent also records the topmost non-normal ancestor.
            // Both this block and the one above call getParent without a null check.
            if (!sourceBo.isAccessible() && !sourceBo.getParent().isAccessible()) {
                NotAvailableItemInfo luInfo = whatParentIsNotAccessible(sourceBo.getParent());

                if (luInfo != null) {
                    response.addToNotAvailableLus(InventoryTypeService.toVid(luInfo.getItem()), luInfo);
                }

                alerter.l7warn(logPrefixOptions, "services.job.ict.bo.inaccessible2", sourceBo.getCondition(), sourceBo.getName(),
                        sourceBo.getId());
                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Checks a general source item in ordered stages: existence in the database, NOT_FOUND
     * condition, validity, component checks, then accessibility of the item and of its parent.
     * Later stages can overwrite the run set by earlier ones, so the parent stage has the last
     * word.
     */
    protected CheckResult updateSourceItem(CheckRequest request, RunIctOnSourceObjectResponse response) throws Exception {
        SourceObject sourceObject = request.getSourceObject();
        Identifiable sourceObjectParent = request.getSourceObjectParent();
        String sourceVid = request.getSourceVid();
        EventConstants.ACTIVITY activity = request.getActivity();
        boolean ignoreParentEntityStateDuringIct = request.isIgnoreParentEntityStateDuringIct();
        boolean isRunCheck = !EventConstants.ACTIVITY.NONE.equals(activity);
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);

        // A null result means the vid is missing from the inventory database, which removes the
        // item and skips the object.
        SourceItem sourceItem = InventoryUtils.get(gr, sourceVid);
        if (sourceItem == null) {
            alerter.l7error(logPrefixOptions, "services.job.ict.si.inaccessible3", sourceVid);
            response.addToModification(new RemoveSourceItemModification(sourceVid, sourceVid, RemoveSourceItemModification.CAUSE.MISSING_IN_DB));
            run = RunIctOnSourceObjectResponse.RUN.SKIP;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
        } else {
            boolean sourceItemExists = sourceItem.getCondition() != Hierarchical.CONDITION.NOT_FOUND;
            boolean sourceItemValid = isSourceItemValid(sourceItem);
            // Auto removal is off unless this setting says otherwise.
            boolean autoRemoveNotFoundOrInvalid = settingsService.getBooleanValue("system.job.auto.remove.inaccessible.vm", false);

            if (!sourceItemExists) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.si.inaccessible1", sourceItem.getName(), sourceItem.getUuid());

                // A NOT_FOUND item is removed, giving SKIP, when the setting is on or the parent
                // has non-empty policy rules. Otherwise the run fails, with an alarm only on run
                // checks. Retry is prohibited either way.
                if (autoRemoveNotFoundOrInvalid || isSourceParentUsesPolicy(sourceObjectParent)) {
                    response.addToModification(new RemoveSourceItemModification(sourceVid, sourceItem.getName(), RemoveSourceItemModification.CAUSE.INACCESSIBLE_ON_HOST));
                    run = RunIctOnSourceObjectResponse.RUN.SKIP;
                } else {
                    if (isRunCheck) {
                        alerter.alarmError(
                                EventConstants.SOURCE.ICT,
                                new SourceItemNotFoundRunAlarm(job, sourceItem, eventRenderingService.describe(activity, hvType, sourceVid))
                        );
                    }
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                }
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
                response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_DOES_NOT_EXIST);
            } else if (!sourceItemValid) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.si.inaccessible4", sourceItem.getName(), sourceItem.getUuid());
                if (autoRemoveNotFoundOrInvalid) {
                    response.addToModification(new RemoveSourceItemModification(sourceVid, sourceItem.getName(), RemoveSourceItemModification.CAUSE.SOURCE_ITEM_INVALID));
                    run = RunIctOnSourceObjectResponse.RUN.SKIP;
                } else {
                    if (isRunCheck) {
                        showInvalidSourceItemAlarm(sourceItem, job, activity, hvType);
                    }
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                }
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
                response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_ITEM_INVALID);
            } else {
                // Components are checked only for existing, valid items. A null or NEUTRAL result
                // keeps the current run.
                CheckResult componentsCheckResult = updateSourceItemComponents(job, sourceObject, sourceItem, activity, hvType, isRunCheck);
                if (null != componentsCheckResult
                        && componentsCheckResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                    run = componentsCheckResult.getRun();
                    retry = componentsCheckResult.getRetry();
                }
            }

            // An inaccessible item on an accessible parent is a problem with the item itself. An
            // inaccessible parent is handled by the later block instead. getParent must not return
            // null here.
            boolean sourceItemParentIsAccessible = sourceItem.getParent().isAccessible();
            boolean sourceItemOrParentIsAccessible = sourceItem.isAccessible();
            boolean sourceItemIsInaccessible = !sourceItemOrParentIsAccessible && sourceItemParentIsAccessible;
            // Only on run checks, this stage overrides any component result with FAIL and
            // prohibited retry.
            if (isRunCheck && sourceItemExists && sourceItemValid && sourceItemIsInaccessible) {
                alerter.l7warn(logPrefixOptions, "services.job.ict.si.inaccessible2", sourceItem.getCondition(), sourceItem.getName(),
                        sourceItem.getUuid());

                // For the via-proxy condition on a physical machine, the alarm names the host of
                // the proxy transporter found from its discovery item. Other item types pass a
                // null host.
                if (sourceItem.getCondition() == Hierarchical.CONDITION.INACCESSIBLE_VIA_PROXY) {
                    String transporterProxyHost = null;
                    if (sourceItem instanceof PhysicalMachine) {
                        PhysicalDiscoveryItem di = ((PhysicalMachine) sourceItem).getDiscoveryItem();
                        TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
                        transporterProxyHost = proxyTransporter.getHost();
                    }
                    alerter.alarmError(EventConstants.SOURCE.ICT, new SourceItemNotAvailableRunViaProxyAlarm(job, sourceItem, transporterProxyHost,
                            eventRenderingService.describe(activity, hvType, sourceVid)));
                } else {
                    boolean isNeedShowError12 = false;
                    TransporterHost proxyTransporter = null;
                    TransporterHost physicalTransporter = null;
                    // A physical machine with a proxy transporter gets EventError12, naming the
                    // physical transporter registered under the machine's hostname or IP, or the
                    // proxy transporter when no such host is found. All other items get the
                    // generic not-available alarm with their condition.
                    if (sourceItem instanceof PhysicalMachine) {
                        PhysicalDiscoveryItem di = ((PhysicalMachine) sourceItem).getDiscoveryItem();
                        proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
                        if (Objects.nonNull(proxyTransporter)) {
                            physicalTransporter = gr.getSingleByAttribute(TransporterHost.class, null, "host", ((PhysicalMachine) sourceItem).getHostnameOrIp(), "type", TransporterHost.TYPE.PHYSICAL);
                            isNeedShowError12 = true;
                        }
                    }
                    if (isNeedShowError12) {
                        alerter.alarmError(
                                EventConstants.SOURCE.ICT,
                                new EventError12(job, sourceItem, Objects.nonNull(physicalTransporter) ? physicalTransporter : proxyTransporter, eventRenderingService.describe(activity, hvType, sourceVid)));
                    } else {
                        alerter.alarmError(
                                EventConstants.SOURCE.ICT,
                                new SourceItemNotAvailableRunAlarm(job, sourceItem, sourceItem.getCondition(),
                                        eventRenderingService.describe(activity, hvType, sourceVid))
                        );
                    }
                }
                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            }

            // When both the item and its parent report inaccessible, the topmost non-normal
            // ancestor is recorded and the run fails, unless the request asks to ignore parent
            // state. This block also follows the NOT_FOUND and invalid branches. Example: an
            // auto-removed NOT_FOUND item whose parent is down ends with FAIL, with the removal
            // modification still in the response.
            if (!sourceItemOrParentIsAccessible && !sourceItemParentIsAccessible) {
                // Ignoring parent state only logs, so the run keeps its earlier value.
                if (ignoreParentEntityStateDuringIct) {
                    alerter.l7info(logPrefixOptions, "services.job.ict.parent.inaccessible2");
                } else {
                    NotAvailableItemInfo luInfo = whatParentIsNotAccessible(sourceItem.getParent());

                    if (luInfo != null) {
                        response.addToNotAvailableLus(InventoryTypeService.toVid(luInfo.getItem()), luInfo);
                    }

                    alerter.l7warn(logPrefixOptions,
                            "services.job.ict.parent.inaccessible",
                            sourceItem.getName(),
                            luInfo != null && luInfo.getItem() != null ? luInfo.getItem().getName() : null);
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                    retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
                }
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Hook for component-level checks; the default null leaves the run unchanged.
     */
    protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject, SourceItem sourceItem,
                                                     EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, boolean isRunCheck) {
        return null;
    }

    /**
     * Hook for an alarm about an invalid item, called only on run checks when auto removal is off;
     * does nothing by default.
     */
    protected void showInvalidSourceItemAlarm(SourceItem sourceItem, Job job, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType) {
    }

    /**
     * Validity hook; by default every item is treated as valid.
     */
    protected boolean isSourceItemValid(SourceItem sourceItem) {
        return true;
    }

    /**
     * True only for a parent with a policy rule group holding at least one rule. Such parents get
     * NOT_FOUND items removed even with auto removal off.
     */
    private boolean isSourceParentUsesPolicy(Identifiable sourceParent) {
        return sourceParent instanceof HasPolicyRuleGroup &&
                ((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup() != null &&
                CollectionUtils.isNotNullAndNotEmpty(((HasPolicyRuleGroup) sourceParent).getPolicyRuleGroup().getPolicyRules());
    }

    /**
     * Shared body of the job and site recovery checks. It gathers unavailable parent items, first
     * from the containers and then from each source object's check, and merges them by vid so one
     * item raises one alarm. It also collects each object's modification events.
     */
    @SuppressWarnings("unchecked")
    private CheckIctChangesResponse checkSourceParentForIct(Identifiable sourceParent, List<? extends SourceContainer> sourceContainers,
                                                            List<? extends SourceObject> sourceObjects, IctService.REASON reason)
            throws IctServiceException {
        try {
            List<IctModificationItem> modifications = new ArrayList<IctModificationItem>();
            Map<String, NotAvailableItemInfo> notAvailableLus = new HashMap<>(5);
            for (SourceContainer sourceContainer : sourceContainers) {
                // Only containers whose vid belongs to the subclass's valid type class are looked
                // up. The item found must be Hierarchical.
                if (InventoryUtils.isVidOfTypeClass(getValidTypeClass(), sourceContainer.getSourceVid())) {
                    Identifiable sourceItem = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
                    // A container whose item cannot be found is passed over silently.
                    if (sourceItem != null && !((Hierarchical) sourceItem).isAccessible()) {
                        NotAvailableItemInfo luInfo = whatParentIsNotAccessible((Hierarchical) sourceItem);
                        if (luInfo != null) {
                            notAvailableLus.put(InventoryTypeService.toVid(luInfo.getItem()), luInfo);
                        }
                    }
                }
            }

            for (SourceObject sourceObject : sourceObjects) {
                // Each object is checked with activity NONE and parent state not ignored. The
                // per-object checks therefore raise no run alarms, but still record unavailable
                // parents.
                RunIctOnSourceObjectResponse response = doCheckSourceObjectForIct(new RunIctOnSourceObjectRequest().setSourceObject(sourceObject)
                        .setSourceObjectParent(sourceParent).setIgnoreParentEntityStateDuringIct(false)
                        .setActivity(EventConstants.ACTIVITY.NONE).setReason(reason));
                if (response.getNotAvailableLus() != null) {
                    // putAll replaces entries with the same vid, so a host reached through several
                    // objects keeps one entry and one alarm.
                    notAvailableLus.putAll(response.getNotAvailableLus());
                }
                // Objects without modification events add no item, so the result holds one item
                // per changed object.
                if (response.getModificationEvents() != null) {
                    modifications.add(new IctModificationItem(sourceParent, sourceObject, response.getModificationEvents()));
                }
            }

            // Alarms are raised only for job runs and after hypervisor discovery; for other
            // reasons the modifications are returned without alarms.
            if (IctService.REASON.JOB_RUN.equals(reason) || IctService.REASON.AFTER_HYPERVISOR_DISCOVERY.equals(reason)) {
                for (String vid : notAvailableLus.keySet()) {
                    NotAvailableItemInfo luInfo = notAvailableLus.get(vid);
                    sendLuNotAvailableAlarm(sourceParent, luInfo);
                }
            }
            return new CheckIctChangesResponse(modifications);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * Checks a replication source and its replica. A missing source gives SKIP with retry
     * prohibited. Replica checks run only when the target vid resolves. Replica problems that may
     * clear later keep retry NEUTRAL, while a missing replica on a job run prohibits retry.
     * Finally, for VM sources the disk mapping check runs, and a non-neutral result overrides the
     * replica outcome.
     */
    protected CheckResult checkReplication(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response, SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);

        Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        if (null == sourceItem) {
            alerter.l7error(logPrefixOptions, "services.job.ict.si.inaccessible3", sourceObject.getSourceVid());
            run = RunIctOnSourceObjectResponse.RUN.SKIP;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        } else {
            VirtualMachine targetVm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
            if (targetVm != null) {
                // The extended-disks warning depends only on a found target, not on its
                // accessibility, and does not change the run.
                if (sourceItem instanceof VirtualMachine && isSourceDiskExtend((VirtualMachine) sourceItem, targetVm)) {
                    alerter.alarmWarning(EventConstants.SOURCE.ICT, new VmDisksExtendedAlarm(job, sourceItem));
                }
                if (!targetVm.isAccessible()) {
                    if (targetVm.getParent().isAccessible()) {
                        // For a NOT_FOUND replica outside a job run, the run fails with retry
                        // NEUTRAL. On a job run it fails with an alarm and retry prohibited,
                        // unless the object carries FORCE_INITIAL_RUN_IF_NO_TARGET, in which case
                        // the run stays NEUTRAL.
                        if (targetVm.getCondition().isNotFound()) {
                            if (!IctService.REASON.JOB_RUN.equals(reason)) {
                                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                                retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                            } else if (!sourceObject.hasFlag(SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET)) {
                                alerter.alarmError(EventConstants.SOURCE.ICT,
                                        new ReplicaVmNotFoundRunAlarm(job, targetVm, sourceItem, eventRenderingService.describe(activity, hvType)));
                                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
                            }
                        } else {
                            // Other inaccessible conditions always fail with retry NEUTRAL, but
                            // raise the alarm only on job runs.
                            if (IctService.REASON.JOB_RUN.equals(reason)) {
                                alerter.alarmError(EventConstants.SOURCE.ICT,
                                        new ReplicaVmNotAvailableRunAlarm(job, targetVm, sourceItem, eventRenderingService.describe(activity, hvType)));
                            }
                            run = RunIctOnSourceObjectResponse.RUN.FAIL;
                            retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                        }
                    } else {
                        // When the replica's parent is inaccessible, the topmost non-normal
                        // ancestor is recorded. The log message names the source item, not the
                        // replica.
                        NotAvailableItemInfo luInfo = whatParentIsNotAccessible(targetVm.getParent());
                        if (luInfo != null) {
                            response.addToNotAvailableLus(InventoryTypeService.toVid(luInfo.getItem()), luInfo);
                        }
                        alerter.l7warn(logPrefixOptions,
                                "services.job.ict.parent.inaccessible",
                                sourceItem.getName(),
                                luInfo != null && luInfo.getItem() != null ? luInfo.getItem().getName() : null);
                        run = RunIctOnSourceObjectResponse.RUN.FAIL;
                        retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                    }
                } else {
                    // For an accessible replica, the source is re-read by type and passed to the
                    // migration hook, whose default null keeps the run.
                    Identifiable source = getReplicateSourceInstance(sourceObject, sourceItem);
                    CheckResult checkResult = checkReplicaMigration(sourceObject, job, reason, response, source);
                    if (null != checkResult && checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                        run = checkResult.getRun();
                        retry = checkResult.getRetry();
                    }
                }
            }

            // Disk mappings are checked for VM sources whether or not the replica was found.
            if (sourceItem instanceof VirtualMachine) {
                Map<String, ComponentMapping> mappingsToRemove = sourceObject.getComponentVidToMapping();
                CheckResult checkResult = checkDiskMappings(sourceObject, job, (VirtualMachine) sourceItem, activity, reason, mappingsToRemove, response);
                if (checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                    run = checkResult.getRun();
                    retry = checkResult.getRetry();
                }
                if (!mappingsToRemove.isEmpty()) {
                    response.addToModification(new VmMappingsRemovedEvent(mappingsToRemove.values()));
                }

            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * True when at least one source disk has a same-named replica disk with smaller capacity.
     * Example: source disk d1 at 200 KB against replica disk d1 at 100 KB gives true. A source
     * disk with no same-named replica disk is ignored, so a newly added disk does not count.
     */
    protected boolean isSourceDiskExtend(VirtualMachine sourceVm, VirtualMachine targetVM) {
        return sourceVm.getVirtualDisks().stream().anyMatch(sourceDisk -> targetVM.getVirtualDisks().stream().anyMatch(targetDisk -> targetDisk.getName().equals(sourceDisk.getName()) && sourceDisk.getCapacityInKb() > targetDisk.getCapacityInKb()));
    }

    @SuppressWarnings("unchecked")
    private Identifiable getReplicateSourceInstance(SourceObject sourceObject, Identifiable sourceItem) {
        Identifiable source;
        if (sourceItem instanceof VirtualMachine) {
            source = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        } else if (sourceItem instanceof BackupObject) {
            source = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        } else {
            throw new FeatureNotSupportedException("Unsupported source");
        }
        return source;
    }

    /**
     * A missing source VM gives SKIP with retry prohibited and no removal modification. Otherwise
     * only disk mappings are checked, and leftover mappings are reported as removed.
     */
    protected CheckResult checkBackup(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                      SourceObject sourceObject, Identifiable sourceObjectParent) throws Exception {
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        if (sourceVm == null) {
            alerter.l7error(logPrefixOptions, "services.job.ict.si.inaccessible3", sourceObject.getSourceVid());
            run = RunIctOnSourceObjectResponse.RUN.SKIP;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        } else {
            Map<String, ComponentMapping> mappingsToRemove = sourceObject.getComponentVidToMapping();
            CheckResult checkResult = checkDiskMappings(sourceObject, job, sourceVm, activity, reason, mappingsToRemove, response);
            if (checkResult.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                run = checkResult.getRun();
                retry = checkResult.getRetry();
            }
            if (!mappingsToRemove.isEmpty()) {
                response.addToModification(new VmMappingsRemovedEvent(mappingsToRemove.values()));
            }
        }

        return new CheckResult(run, retry);
    }

    /**
     * Matches the VM's disks against the mapping map, removing each matched entry so that the
     * leftovers are mappings without a current disk. Unmapped disks that pass
     * shouldAddNewDiskMapping add a new-disk modification. On a job run, a VM without any usable
     * mapping fails with retry prohibited. Example: disk A (mapped but skipped) and disk B
     * (NOT_FOUND on an accessible VM). A does not count, B is passed over and its mapping stays in
     * the map, so a job run fails.
     */
    protected CheckResult checkDiskMappings(SourceObject sourceObject, Identifiable sourceObjectParent,
                                            VirtualMachine sourceVm, EventConstants.ACTIVITY activity,
                                            IctService.REASON reason, Map<String, ComponentMapping> mappingsToRemove,
                                            RunIctOnSourceObjectResponse response) throws Exception {
        final boolean sourceVmAccessible = sourceVm.isAccessible();
        boolean hasValidDiskMappings = false;
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        Job job = ictOperationUtilityService.getJob(sourceObjectParent);
        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
        for (VmVirtualDisk vd : sourceVm.getVirtualDisks()) {
            //skip non-existing disks if the VM is accessible. otherwise we should treat the disks
            //as existing because we can't check the entities on a different host
            if (sourceVmAccessible && vd.getCondition().isNotFound()) {
                continue;
            }
            // The map is keyed by the disk's vid, and removing the entry marks the mapping as
            // still in use.
            ComponentMapping mapping = mappingsToRemove.remove(InventoryTypeService.toVid(vd));
            if (mapping == null
                    && shouldAddNewDiskMapping(sourceObject, sourceObjectParent, sourceVm, vd, activity, response)) {
                response.addToModification(
                        new VmNewDiskAddedAlarm(job, vd, sourceVm, eventRenderingService.describe(activity, hvType))
                );
                // For real-time replication jobs a newly found disk does not count as a valid
                // mapping, so a VM with only new disks still fails there on a job run.
                if (!job.getType().equals(Job.TYPE.REAL_TIME_REPLICATION)) {
                    hasValidDiskMappings = true;
                }
            }
            if (mapping != null && !mapping.isSkipped()) {
                hasValidDiskMappings = true;
            }
        }
        // A VM with zero disks also leaves the flag false, so it fails on a job run.
        if (IctService.REASON.JOB_RUN.equals(reason) && !hasValidDiskMappings) {
            alerter.alarmError(EventConstants.SOURCE.ICT, new VmNoMappedDisksRunAlarm(job, sourceVm, eventRenderingService.describe(activity, hvType)));
            run = RunIctOnSourceObjectResponse.RUN.FAIL;
            retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
        }
        return new CheckResult(run, retry);
    }

    /**
     * By default a new disk is accepted when it is valid and new disks are not set to be skipped.
     * The remaining arguments are left for subclasses.
     */
    protected boolean shouldAddNewDiskMapping(SourceObject sourceObject, Identifiable sourceObjectParent, VirtualMachine sourceVm,
                                              VmVirtualDisk vd, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response) throws Exception {

        return vd.isValid() && !shouldSkipNewDisk();
    }

    /**
     * Hook for replica migration checks; the default null keeps the run.
     */
    protected CheckResult checkReplicaMigration(SourceObject sourceObject, Job job, IctService.REASON reason,
                                                RunIctOnSourceObjectResponse response, Identifiable source) {
        return null;
    }

    /**
     * Raises only warnings about unsupported or compatibility-mode host versions, and always
     * returns NEUTRAL run and retry. It acts only on job runs whose response run is still NEUTRAL,
     * and only for sources that track child versions. The first tracked item is used when flagged,
     * otherwise the second. Compatibility mode takes precedence over unsupported.
     */
    protected CheckResult checkUnsupportedProtectionAlarm(IctService.REASON reason, EventConstants.ACTIVITY activity, RunIctOnSourceObjectResponse response,
                                                          Identifiable sourceObjectParent, SourceObject sourceObject) {
        CheckResult checkResult = new CheckResult(RunIctOnSourceObjectResponse.RUN.NEUTRAL, RunIctOnSourceObjectResponse.RETRY.NEUTRAL);
        try {
            if (!IctService.REASON.JOB_RUN.equals(reason) || response.getRun() != RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
                return checkResult;
            }
            //collect apropriate warning events and report if necessary
            Job job = ictOperationUtilityService.getJob(sourceObjectParent);
            Identifiable source = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            boolean isUnsupportedVersion = false;
            boolean isCompatibilitySupported = false;
            Identifiable sourceCheck = null;
            if (source instanceof UnsupportedChildVersionTrackingAware) {
                UnsupportedVersionTrackingAware firstCheck = ((UnsupportedChildVersionTrackingAware) source).getFirstItemCheck();
                if (firstCheck != null && (firstCheck.isUnsupported() || firstCheck.isCompatibilitySupported())) {
                    sourceCheck = firstCheck;
                    isUnsupportedVersion = firstCheck.isUnsupported();
                    isCompatibilitySupported = firstCheck.isCompatibilitySupported();
                } else {
                    UnsupportedVersionTrackingAware secondCheck = ((UnsupportedChildVersionTrackingAware) source).getSecondItemCheck();
                    if (secondCheck != null && (secondCheck.isUnsupported() || secondCheck.isCompatibilitySupported())) {
                        sourceCheck = secondCheck;
                        isUnsupportedVersion = secondCheck.isUnsupported();
                        isCompatibilitySupported = secondCheck.isCompatibilitySupported();
                    }
                }
                if (isCompatibilitySupported) {
                    alerter.alarmWarning(EventConstants.SOURCE.ICT, new JobRunInCompatibilityModeAlarm(job, sourceCheck,
                            ((UnsupportedVersionTrackingAware) sourceCheck).getCompatibilitySupportedVersion()));
                    return checkResult;
                } else if (isUnsupportedVersion) {
                    // Tenant-assigned VMs get the tenant-specific alarm instead of the general
                    // one, never both.
                    boolean isTenantAssignItem = (source instanceof VirtualMachine) &&
                            MultiTenantUtils.isAssignedVirtualMachine((VirtualMachine) source);
                    if (isTenantAssignItem) {
                        alerter.alarmWarning(EventConstants.SOURCE.ICT, new TenantSourceVmResideOnNotSupportedHostVersion(job, sourceCheck, source));
                        return checkResult;
                    }
                    alerter.alarmWarning(EventConstants.SOURCE.ICT, new SourceVmResideOnNotSupportedHostVersion(job, sourceCheck, source));
                }
                return checkResult;
            }

            return checkResult;
        } catch (Throwable t) {
            alerter.error(t);
        }
        return checkResult;
    }

    /**
     * Reads the skip setting through the utility service; subclasses can override it to change
     * shouldAddNewDiskMapping.
     */
    protected boolean shouldSkipNewDisk() {
        return ictOperationUtilityService.shouldSkipNewDisk();
    }

    /**
     * Copies the request fields into a CheckRequest. A null source object yields a null source vid
     * rather than an exception.
     */
    protected CheckRequest toCheckRequest(RunIctOnSourceObjectRequest request) {
        SourceObject sourceObject = request.getSourceObject();
        return new CheckRequest()
                .setSourceObject(sourceObject)
                .setSourceVid(sourceObject == null ? null : sourceObject.getSourceVid())
                .setSourceObjectParent(request.getSourceObjectParent())
                .setIgnoreParentEntityStateDuringIct(request.isIgnoreParentEntityStateDuringIct())
                .setReason(request.getReason())
                .setActivity(request.getActivity());
    }
}
