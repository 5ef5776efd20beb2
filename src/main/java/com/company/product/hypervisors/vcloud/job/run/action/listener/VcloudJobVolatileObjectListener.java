/*
 * Supplies the vCloud-specific parts of the job volatile-object listener: the hypervisor type, the
 * integration object type, and the object info for a report creation request. The four discovery
 * items are fixed at construction. getObjectInfo picks one by the request's role hint, requires it
 * to be a vCloud discovery item, reattaches it through gr and returns info that carries its id and
 * the listener's activity. The volatile object service, run-as service, account, job and operation
 * type go to the base class.
 */
package com.company.product.hypervisors.vcloud.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectInfo;
import com.company.product.hypervisors.vcloud.volatiles.VcloudVolatileObjectServiceIntegration;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.AbstractJobVolatileObjectListener;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

/**
 * Resolves the volatile-object info of a vCloud job's report by the discovery item that matches
 * the request's role. The transporters' items are those their VMs were found through; only a
 * vCloud Director item can hold vCloud volatile objects.
 */
public class VcloudJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    /**
     * Used only to reattach the chosen discovery item before its id is read.
     */
    private final GenericResolver gr;
    private final VcloudDiscoveryItem sourceDi;
    private final VcloudDiscoveryItem targetDi;
    /**
     * The transporter items are typed as plain DiscoveryItem, unlike the source and target items,
     * so they may be of another kind; getObjectInfo then rejects them at the type check.
     */
    private final DiscoveryItem sourceTransporterDi;
    private final DiscoveryItem targetTransporterDi;

    /**
     * Every discovery item may be null; a role whose item is null is rejected when it is
     * requested.
     */
    public VcloudJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                           GenericResolver gr,
                                           RunAsService runAsService, AccountInfo accountInfo, Job job,
                                           @N VcloudDiscoveryItem sourceDi,
                                           @N VcloudDiscoveryItem targetDi,
                                           @N DiscoveryItem sourceTransporterDi,
                                           @N DiscoveryItem targetTransporterDi,
                                           EventConstants.ACTIVITY operationType) {
        super(volatileObjectService, runAsService, accountInfo, job, operationType);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        // Always VCLOUD, whatever kind the transporter items are.
        return CommonConstants.HvType.VCLOUD;
    }

    @Override
    protected String getIntegrationObjectType() {
        // The integration type is the toString of the PLUGIN_OBJECT constant.
        return VcloudVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        DiscoveryItem di;
        // The four roles map one-to-one onto the constructor's items; any other role throws before
        // the type check is reached.
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER:
                di = sourceTransporterDi;
                break;
            case TARGET_TRANSPORTER:
                di = targetTransporterDi;
                break;
            case SOURCE:
                di = sourceDi;
                break;
            case TARGET:
                di = targetDi;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // instanceof is false for null, so a role whose item was not supplied fails here with the
        // same message as a transporter item of another kind.
        if (!(di instanceof VcloudDiscoveryItem)) {
            throw new FeatureNotSupportedException(Lang.get("vcloud.services.volatile.not.supported"));
        }

        // The cast is known to hold after the check above; the id is read from the reattached
        // instance, not the one held since construction.
        VcloudDiscoveryItem vcloudDi = gr.reattach((VcloudDiscoveryItem) di);
        return new VcloudVolatileObjectInfo()
                .setDiId(vcloudDi.getId())
                .setActivity(getActivity());
    }
}
