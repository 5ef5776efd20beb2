package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Tracks the volatile objects of a Microsoft 365 job. The shared kinds (pending transporter
 * requests, uncommitted and unreleased savepoints) are handled by the base class; a Microsoft 365
 * backup leaves no objects of its own behind in the tenant, so any other kind is refused.
 */
public class Office365JobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    public static final String PLUGIN_OBJECT = "PLUGIN_OBJECT";

    private final GenericResolver gr;
    private final Office365DiscoveryItem sourceDi;
    private final Office365DiscoveryItem targetDi;

    public Office365JobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                              GenericResolver gr,
                                              RunAsService runAsService, AccountInfo accountInfo, @N Job job,
                                              @N Office365DiscoveryItem sourceDi,
                                              @N Office365DiscoveryItem targetDi,
                                              EventConstants.ACTIVITY operationType) {
        super(volatileObjectService, runAsService, accountInfo, job, operationType);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PLUGIN_OBJECT;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        throw new FeatureNotSupportedException("Microsoft 365 jobs create no volatile objects of their own");
    }
}
