/*
 * Checks one source object of an Oracle RMAN backup job during inventory change tracking. The
 * object is first updated from the inventory, then the backup check of the base class runs. Both
 * results are post-processed into the one response returned. A parent that is not a backup job
 * ends, like any other failure, in an IctServiceException.
 */
package com.company.product.hypervisors.oraclerman.ict.operation;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Checks the source objects of Oracle RMAN backup jobs against the inventory: a database that is
 * gone or inaccessible is reported by the shared source item update, and the backup check of the
 * base class decides whether the run goes on.
 */
@Component("OracleRmanCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {

    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            // Parents that are not jobs, and jobs of any type other than BACKUP, are rejected
            // before anything is checked.
            if (!(sourceObjectParent instanceof Job) || ((Job) sourceObjectParent).getType() != Job.TYPE.BACKUP) {
                throw new FeatureNotSupportedException();
            }
            // The source item update runs first and writes into the same response that the backup
            // check then receives.
            CheckResult checkResult = updateSourceItem(toCheckRequest(request), response);
            List<CheckResult> checkResultList = CollectionUtils.arl(
                    checkResult,
                    checkBackup(request.getReason(), request.getActivity(), response, request.getSourceObject(), sourceObjectParent));
            // Post-processing sees both results in order: the source item result first, the backup
            // result second.
            postprocessCheckResponse(response, checkResultList);
            return response;
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        // The Oracle RMAN TYPE enum is the type class handed to the base class.
        return OracleRmanConstants.TYPE.class;
    }
}
