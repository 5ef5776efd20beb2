/*
 * Answers the job check service for one source object of a Nutanix job. The parent has to be a
 * job, and the job type selects a fixed list of checks. Each check writes into one shared response
 * and returns a CheckResult, and all results are then passed together to postprocessCheckResponse.
 * whatParentIsNotAccessible answers the base class with the ancestor of an item that is down.
 * checkSourceVm warns about snapshots and VMs that a previous run left on the source VM. Every
 * failure is rethrown as IctServiceException.
 */
package com.company.product.hypervisors.nutanix.ict.operation;

import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants.ACTIVITY;
import com.company.product.services.ict.IctService.REASON;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RETRY;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse.RUN;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.utils.CollectionUtils.arl;

/**
 * Checks the sources of Nutanix jobs before and between runs: that they still exist and are
 * reachable, that their savepoints are there, and whether snapshots of an earlier run were left on
 * a source VM.
 */
@Component("NutanixCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    /**
     * Lists the snapshots and VMs recorded under a source VM for checkSourceVm.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // Gives the base class the Nutanix type enum as the set of valid types.
        return NutanixConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            ACTIVITY activity = request.getActivity();
            REASON reason = request.getReason();
            List<CheckResult> checkResultList;

            // Only jobs are handled; any other parent ends in FeatureNotSupportedException, which
            // is wrapped below.
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            switch (job.getType()) {
                case BACKUP:
                    // The arguments of arl are evaluated left to right, so each check sees what
                    // the earlier ones wrote to the shared response. checkSourceVm relies on this
                    // because it reads the run decision.
                    checkResultList = arl(
                            updateSourceItem(toCheckRequest(request), response),
                            checkSourceVm(reason, response, sourceObjectParent, sourceObject),
                            checkBackup(reason, activity, response, sourceObject, job),
                            checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                    );
                    break;
                case REPLICATION:
                    // A VM source gets the item update and the source VM check. Any other source
                    // is updated through updateSourceBo and is also checked against its latest
                    // savepoint.
                    if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                        checkResultList = arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkSourceVm(reason, response, sourceObjectParent, sourceObject),
                                checkReplication(reason, activity, response, sourceObject, job),
                                checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                    } else {
                        checkResultList = arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkReplication(reason, activity, response, sourceObject, job),
                                checkLatestSavepoint(reason, activity, response, sourceObject, job, true, true, false)
                        );
                    }
                    break;
                case RECOVERY_VMS:
                    checkResultList = arl(
                            updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                            checkRecovery(reason, activity, response, sourceObject, job)
                    );
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    // A tape recovery into a repository runs no checks at all, and the empty list
                    // still goes to postprocessCheckResponse.
                    checkResultList = job.isRecoveryTapeBackupToRepository()
                            ? arl()
                            : arl(updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                  checkRecovery(reason, activity, response, sourceObject, job));
                    break;
                case FLASH_BOOT:
                    // Flash boot only updates the source and checks its latest savepoint, using
                    // the same flags as a non-VM replication source.
                    checkResultList = arl(
                            updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                            checkLatestSavepoint(reason, activity, response, sourceObject, job, true, true, false)
                    );
                    break;
                default:
                    // Any other job type is unsupported and, like everything thrown in this
                    // method, leaves wrapped.
                    throw new FeatureNotSupportedException();
            }
            // Receives the per-check results together with the response the checks have already
            // written to.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            // Because Throwable is caught, even an unsupported feature reaches the caller as
            // IctServiceException.
            throw new IctServiceException(t);
        }
    }

    /**
     * The topmost item on the way up from the item that is not reachable; a cluster whose
     * discovery item is not reachable counts as not reachable.
     */
    @Override
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item) {
        // Walks upward from item, and each abnormal condition overwrites lastNotAccessible, so the
        // highest abnormal item wins. Example: an abnormal VM under a normal host gives the VM; if
        // the host is abnormal too, it gives the host.
        Hierarchical lastNotAccessible = null;
        while (item != null) {
            if (!item.getCondition().isNormal()) {
                lastNotAccessible = item;
            }
            // The root's condition has already been checked at this point, so the walk stops
            // without stepping past it.
            if (item.getParent() == null) {
                break;
            }
            item = item.getParent();
            // A cluster whose discovery item is not accessible is taken at once, even if its own
            // condition is normal, and nothing above it is examined.
            if (item instanceof NutanixCluster && !((NutanixCluster) item).getDiscoveryItem().isAccessible()) {
                lastNotAccessible = item;
                break;
            }
        }
        // Null means nothing on the way up is unavailable; otherwise the chosen item is reported
        // with its own condition.
        return lastNotAccessible == null ? null : new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessible.getCondition());
    }

    /**
     * Flags a source VM that still carries snapshots or VMs an earlier run left.
     */
    private CheckResult checkSourceVm(REASON reason, RunIctOnSourceObjectResponse response, Identifiable sourceObjectParent,
                                      SourceObject sourceObject) throws Exception {
        // Applies only to a real job run whose run decision is still neutral after the checks that
        // came before this one.
        if (REASON.JOB_RUN.equals(reason) && response.getRun() == RUN.NEUTRAL) {
            // A source VM missing from the inventory is skipped without a warning.
            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceVm != null) {
                GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                        .setParent(sourceVm)
                        .setParentIdentifier(sourceVm.getPluginIdentifier())
                        .setObjectTypes(CollectionUtils.<HasTypeId>arl(NutanixConstants.TYPE.NUTANIX_SNAPSHOT, NutanixConstants.TYPE.NUTANIX_VM));
                // Asks for snapshot and VM objects whose parent is the source VM, matched by both
                // the VM and its plugin identifier.
                List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(request);
                if (!voDump.isEmpty()) {
                    Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
                    // The flag tells the caller, and the warning lists each found object on its
                    // own line, joined with CRLF.
                    response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT);
                    alerter.l7warn(logPrefixOptions, "nutanix.services.job.ict.vm.snapshots", StringUtils.join(voDump, "\r\n"));
                }
            }
        }
        // The result is always neutral, so this check never changes the run or retry decision; its
        // only effects are the flag and the warning.
        return new CheckResult(RUN.NEUTRAL, RETRY.NEUTRAL);
    }
}
