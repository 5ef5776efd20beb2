/*
 * Job volatile object listener that fills the three hooks of AbstractJobVolatileObjectListener
 * with empty answers and passes all constructor arguments to it unchanged. getObjectInfo returns
 * null for every request, getHvType returns HvType.NONE and getIntegrationObjectType returns null.
 * It therefore supplies no hypervisor-specific object details.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

public class JobVolatileObjectListenerImpl extends AbstractJobVolatileObjectListener {
    public JobVolatileObjectListenerImpl(VolatileObjectService volatileObjectService, RunAsService runAsService,
                             AccountInfo accountInfo, Job job, EventConstants.ACTIVITY activity) {
        super(volatileObjectService, runAsService, accountInfo, job, activity);
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        // The request is ignored; no object info is built from it.
        return null;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        // NONE is returned instead of a specific hypervisor type.
        return CommonConstants.HvType.NONE;
    }

    @Override
    protected String getIntegrationObjectType() {
        return null;
    }
}
