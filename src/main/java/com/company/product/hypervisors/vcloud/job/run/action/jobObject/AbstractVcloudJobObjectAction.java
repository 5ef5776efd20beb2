/*
 * Provides guards that vCloud job object actions call before doing any work. Each throws a
 * JobRunnerException with a localized not-supported message when the backup object's source type
 * is not the expected vApp or VM type.
 */
package com.company.product.hypervisors.vcloud.job.run.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;

public abstract class AbstractVcloudJobObjectAction extends AbstractJobObjectAction {

    /**
     * Passes only for VCLOUD_VAPP. Any other value, including null, throws.
     */
    protected void assertSourceTypeIsVapp(BackupObject.SOURCE_TYPE sourceType) throws JobRunnerException {
        if (sourceType != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.not.supported", sourceType));
        }

    }

    protected void assertSourceTypeIsVm(BackupObject.SOURCE_TYPE sourceType) throws JobRunnerException {
        if (sourceType != BackupObject.SOURCE_TYPE.VCLOUD_VM) {
            throw new JobRunnerException(Lang.get("vcloud.services.job.execution.jo.action.not.supported", sourceType));
        }

    }
}
