/*
 * Job-specific collect operation, registered as the Spring bean
 * "DefaultCollectJobIctChangesOperation", that fills two hooks of
 * AbstractCollectIctChangesOperation. The check hook accepts only sources whose parent is a Job of
 * type BACKUP_COPY or RECOVERY_BACKUPS_FROM_TAPE. Both types go the same way through the inherited
 * updateSourceBo, and the result reaches postprocessCheckResponse. Any other parent, any other job
 * type and any failure along the way reach the caller as IctServiceException.
 */
package com.company.product.services.ict.integration.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("DefaultCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return ResourceConstants.TYPE.class;
    }

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();

            // Only Job parents are handled; a site recovery action or any other Identifiable is
            // refused here, before the cast below.
            if (!(sourceObjectParent instanceof Job)) {
                throw new FeatureNotSupportedException();
            }

            Job job = (Job) sourceObjectParent;
            List<CheckResult> checkResultList;
            // Both supported job types run the same single check on the source vid; any other job
            // type is refused, so a new type needs its own case.
            switch (job.getType()) {
                case BACKUP_COPY:
                    checkResultList = CollectionUtils.arl(updateSourceBo(job, sourceObject.getSourceVid(), activity, response));
                    break;
                case RECOVERY_BACKUPS_FROM_TAPE:
                    checkResultList = CollectionUtils.arl(updateSourceBo(job, sourceObject.getSourceVid(), activity, response));
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            // The same response instance is passed to updateSourceBo and then here with the
            // collected results, so this call must stay after the switch.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {

            // Catching Throwable also wraps the FeatureNotSupportedException thrown above, so
            // callers only ever see IctServiceException.
            throw new IctServiceException(t);
        }
    }
}
