/*
 * Tracks the volatile objects a NAS job leaves, tagging them with the NAS hypervisor type and the
 * PLUGIN_OBJECT integration type. The constructor hands the volatile-object service, run-as
 * service, account, job and activity to the base class, and this subclass keeps the resolver and
 * the source and target discovery items. Any request that reaches getObjectInfo fails with
 * FeatureNotSupportedException carrying a localized message.
 */
package com.company.product.hypervisors.nas.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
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
 * Tracks the volatile objects of a NAS job. The shared kinds (pending transporter requests,
 * uncommitted and unreleased savepoints) are handled by the base class; a NAS share leaves no
 * objects of its own behind, so any other kind is refused.
 */
public class NasJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    /**
     * Returned by getIntegrationObjectType as the kind of object this listener tracks.
     */
    public static final String PLUGIN_OBJECT = "PLUGIN_OBJECT";

    private final GenericResolver gr;
    private final NasDiscoveryItem sourceDi;
    private final NasDiscoveryItem targetDi;

    /**
     * The base constructor runs first with the shared services; gr, sourceDi and targetDi are
     * stored only by this subclass, with no checks on them.
     */
    public NasJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                        GenericResolver gr,
                                        RunAsService runAsService, AccountInfo accountInfo, @N Job job,
                                        @N NasDiscoveryItem sourceDi,
                                        @N NasDiscoveryItem targetDi,
                                        EventConstants.ACTIVITY operationType) {
        super(volatileObjectService, runAsService, accountInfo, job, operationType);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NAS;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PLUGIN_OBJECT;
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        // Throws on every call, whatever the request, so any object kind the base class passes
        // here ends in this exception instead of a VolatileObjectInfo.
        throw new FeatureNotSupportedException(Lang.get("nas.services.volatile.not.supported"));
    }
}
