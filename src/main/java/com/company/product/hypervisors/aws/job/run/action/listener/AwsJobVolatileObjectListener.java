/*
 * Supplies the shared volatile-object listener with the AWS discovery item id and region for each
 * object that a job's plugin reports, and tags such objects with the AWS hypervisor type and the
 * plugin-object serialized type. The base class receives the services, account, job and activity,
 * and this class keeps the two job sides for getObjectInfo. The role hint of each request picks a
 * side. That side's discovery item is reattached through the resolver, and its id goes out
 * together with the side's region string.
 */
package com.company.product.hypervisors.aws.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectInfo;
import com.company.product.hypervisors.aws.volatiles.AwsVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Records the AWS objects a job's plugin reports (instances, volumes, ...) with the account and
 * region they were made in: the source side for the source and its transporter, the target side
 * for the target and its transporter.
 */
public class AwsJobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    /**
     * Used only to reattach the chosen discovery item inside getObjectInfo.
     */
    private final GenericResolver gr;
    /**
     * May be null when the source side has no AWS item; an object reported for that side then
     * raises FeatureNotSupportedException.
     */
    private final AwsDiscoveryItem sourceDi;
    private final AwsDiscoveryItem targetDi;
    /**
     * Passed unchanged into the object info, null included; nothing here checks it.
     */
    private final String sourceRegion;
    private final String targetRegion;

    /**
     * A side whose discovery item is null is rejected when an object is reported for it.
     */
    public AwsJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                        GenericResolver gr,
                                        RunAsService runAsService, AccountInfo accountInfo, Job job,
                                        @N AwsDiscoveryItem sourceDi,
                                        @N AwsDiscoveryItem targetDi,
                                        @N String sourceRegion,
                                        @N String targetRegion,
                                        EventConstants.ACTIVITY operationType) {
        super(volatileObjectService, runAsService, accountInfo, job, operationType);

        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceRegion = sourceRegion;
        this.targetRegion = targetRegion;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.AWS;
    }

    @Override
    protected String getIntegrationObjectType() {
        return AwsVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        AwsDiscoveryItem di;
        String region;
        // Example: a request with role SOURCE_TRANSPORTER takes sourceDi and sourceRegion, just as
        // SOURCE does, and TARGET_TRANSPORTER takes the target pair; any other role fails at once
        // with a plain-text message.
        switch (request.getRoleHint().getRole()) {
            case SOURCE:
            case SOURCE_TRANSPORTER:
                di = sourceDi;
                region = sourceRegion;
                break;
            case TARGET:
            case TARGET_TRANSPORTER:
                di = targetDi;
                region = targetRegion;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // This check comes after the switch, so an unsupported role is reported before a missing
        // side, and this message is localized while the role message is not.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("aws.services.volatile.not.supported"));
        }

        // Only the local variable is replaced, so the field keeps the object it was given.
        di = gr.reattach(di);

        return new AwsVolatileObjectInfo()
                .setDiId(di.getId())
                .setRegion(region);
    }
}
