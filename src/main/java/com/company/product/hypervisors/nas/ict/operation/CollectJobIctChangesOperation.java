/*
 * Runs the NAS part of ICT change checking, which is accepted only for backup jobs. Each request
 * goes through the inherited updateSourceItem flow, and the result is post-processed into the
 * response. The per-item hook checks that each component-mapped folder still exists on the file
 * share. On the first missing folder it raises an EventIct44 error alarm and returns a failed,
 * non-retryable result. Any exception, including an unsupported parent or job type, reaches the
 * caller wrapped in IctServiceException.
 */
package com.company.product.hypervisors.nas.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.hypervisors.nas.ict.events.EventIct44;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NasCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();

            // Only Job parents are handled; any other parent throws FeatureNotSupportedException,
            // which the catch below wraps.
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            // Only BACKUP jobs get a check, and every other job type is rejected the same way.
            switch (job.getType()) {
                case BACKUP:
                    // The single CheckResult is put into a list because postprocessCheckResponse
                    // takes a list of results.
                    List<CheckResult> checkResultList = CollectionUtils.arl(updateSourceItem(toCheckRequest(request), response));
                    postprocessCheckResponse(response, checkResultList);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // Tells the base operation which enum holds the item types it accepts.
        return NasConstants.TYPE.class;
    }

    @Override
    protected CheckResult updateSourceItemComponents(Job job, SourceObject sourceObject, SourceItem sourceItem, EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, boolean isRunCheck) {
        // When the job service skips infrastructure refresh, no folder check runs and null (no
        // verdict) is returned.
        if (jobService.shouldSkipInfrastructureRefresh()) {
            return null;
        }
        // Folders are checked only on a run check of an accessible item; otherwise the method
        // falls through to null.
        if (isRunCheck && sourceItem.isAccessible()) {
            List<? extends ComponentMapping> componentMappings = sourceObject.getComponentMappings();
            for (ComponentMapping componentMapping : componentMappings) {
                // Each mapping's source identifier is used as a folder on the share that the
                // source object's vid resolves to through gr; that object is cast to NasFileShare.
                if (!nasFileShareService.isFolderExist((NasFileShare) InventoryUtils.getExisting(gr, sourceObject.getSourceVid()), componentMapping.getSourceIdentifier())) {
                    // The alarm names the missing folder and carries a descriptor rendered for
                    // this activity, hypervisor type and source vid.
                    alerter.alarmError(
                        EventConstants.SOURCE.ICT,
                        new EventIct44(job, sourceItem, componentMapping.getSourceIdentifier(), eventRenderingService.describe(activity, hvType, sourceObject.getSourceVid()))
                    );
                    RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.FAIL;
                    RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
                    // Returning here stops at the first missing folder, so later mappings are not
                    // checked and at most one alarm is raised per call.
                    return new CheckResult(run, retry);
                }
            }
        }
        // Null when every mapped folder exists or there are no mappings.
        return null;
    }

}
