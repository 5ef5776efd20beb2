/*
 * Supplies the Nutanix parts of the shared job volatile-object listener: the hypervisor type, the
 * serialized object type and the per-request object info. The four discovery items are fixed at
 * construction. For each report request, the role hint picks one item, which is reattached through
 * the generic resolver. Its id and the inherited activity then go into a
 * NutanixVolatileObjectInfo. A role outside the four handled, or a role whose item was not
 * supplied, fails with FeatureNotSupportedException.
 */
package com.company.product.hypervisors.nutanix.job.run.action.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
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
 * Resolves volatile-object info for a report by choosing the discovery item that matches the
 * request's role.
 */
public class NutanixJobVolatileObjectListener extends AbstractJobVolatileObjectListener {
    /**
     * Used only to reattach the chosen discovery item before its id is read.
     */
    private final GenericResolver gr;
    /**
     * These four are picked by role in getObjectInfo: SOURCE, TARGET, SOURCE_TRANSPORTER and
     * TARGET_TRANSPORTER, in field order.
     */
    private final NutanixDiscoveryItem sourceDi;
    private final NutanixDiscoveryItem targetDi;
    private final NutanixDiscoveryItem sourceTransporterDi;
    private final NutanixDiscoveryItem targetTransporterDi;

    /**
     * Every discovery item may be null. A role whose item is null is rejected when it is
     * requested.
     */
    public NutanixJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                           GenericResolver gr,
                                           RunAsService runAsService, AccountInfo accountInfo, Job job,
                                           @N NutanixDiscoveryItem sourceDi,
                                           @N NutanixDiscoveryItem targetDi,
                                           @N NutanixDiscoveryItem sourceTransporterDi,
                                           @N NutanixDiscoveryItem targetTransporterDi,
                                           EventConstants.ACTIVITY operationType) {
        // The base class keeps the volatile object service, run-as service, account, job and
        // operation type; this class stores only the Nutanix items.
        super(volatileObjectService, runAsService, accountInfo, job, operationType);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
        this.sourceTransporterDi = sourceTransporterDi;
        this.targetTransporterDi = targetTransporterDi;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    @Override
    protected String getIntegrationObjectType() {
        // Marks stored objects with the integration's plugin-object type name, so they are read
        // back through the Nutanix volatile integration.
        return NutanixVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }

    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        NutanixDiscoveryItem di;
        // Only the four roles below have an item; any other role reaches the default branch and
        // fails before a null check is needed.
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

        // This is reached when the role is known but the listener was built without an item for
        // it, for example a TARGET_TRANSPORTER request on a listener built with a null
        // targetTransporterDi.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("nutanix.services.volatile.not.supported"));
        }

        // From here on the instance returned by gr is used, not the stored field, and only its id
        // goes into the info.
        di = gr.reattach(di);
        return new NutanixVolatileObjectInfo()
                .setDiId(di.getId())
                .setActivity(getActivity());
    }
}
