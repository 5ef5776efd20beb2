package com.company.product.hypervisors.nutanix.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectInfo;
import com.company.product.hypervisors.nutanix.volatiles.NutanixVolatileObjectServiceIntegration;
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
 * Resolves volatile-object info for a report by choosing the discovery item and host that match
 * the request's role.
 */
public class NutanixJobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    private final GenericResolver gr;
    private final NutanixDiscoveryItem sourceDi;
    private final NutanixDiscoveryItem sourceTransporterDi;
    private final NutanixDiscoveryItem targetDi;
    private final NutanixDiscoveryItem targetTransporterDi;
    private final NutanixHost sourceHost;
    private final NutanixHost sourceTransporterHost;
    private final NutanixHost targetHost;
    private final NutanixHost targetTransporterHost;

    /**
     * Every discovery item and host may be null. A role whose item is null is rejected when it is
     * requested, and a role whose item is given also needs its matching host.
     */
    public NutanixJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                            GenericResolver gr,
                                            RunAsService runAsService, AccountInfo accountInfo, Job job,
                                            @N NutanixDiscoveryItem sourceDi,
                                            @N NutanixDiscoveryItem targetDi,
                                            @N NutanixDiscoveryItem sourceTransporterDi,
                                            @N NutanixDiscoveryItem targetTransporterDi,
                                            @N NutanixHost sourceHost,
                                            @N NutanixHost targetHost,
                                            @N NutanixHost sourceTransporterHost,
                                            @N NutanixHost targetTransporterHost,
                                            EventConstants.ACTIVITY operationType) {
        super(volatileObjectService, runAsService, accountInfo, job, operationType);

        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
        this.sourceHost = sourceHost;
        this.targetHost = targetHost;
        this.sourceTransporterHost = sourceTransporterHost;
        this.targetTransporterHost = targetTransporterHost;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    @Override
    protected String getIntegrationObjectType() {
        // Tags the objects as plugin-serialized objects for the Nutanix volatile-object
        // integration.
        return NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        NutanixDiscoveryItem di;
        NutanixHost host;
        // Only the four source and target roles are supported. Any other role throws.
        switch (request.getRoleHint().getRole()) {
            case SOURCE_TRANSPORTER:
                di = sourceTransporterDi;
                host = sourceTransporterHost;
                break;
            case TARGET_TRANSPORTER:
                di = targetTransporterDi;
                host = targetTransporterHost;
                break;
            case SOURCE:
                di = sourceDi;
                host = sourceHost;
                break;
            case TARGET:
                di = targetDi;
                host = targetHost;
                break;
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // Only the item is checked here. The host for the same role is dereferenced below without
        // a check.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.volatile.not.supported"));
        }

        // The item is reattached before its id is read. The host is used exactly as it was passed
        // in.
        di = gr.reattach(di);

        return new NutanixVolatileObjectInfo()
                .setDiId(di.getId())
                .setHostId(host.getId())
                .setActivity(getActivity())
                ;

    }


}
