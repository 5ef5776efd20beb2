/*
 * Turns each volatile object report that a job on a physical machine sends into a
 * PhysicalVolatileObjectInfo stamped with a discovery item id and the listener's activity. The
 * hypervisor type and the integration object type are fixed to physical values. getObjectInfo
 * selects the source or target item from the role hint, fails for other roles or a missing item,
 * and reattaches the item before reading its id. The two items are fixed at construction and
 * shared by every report this listener handles.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.listener;

import com.company.product.api.plugin.features.job.model.listeners.volatiles.call.ReportCreationRequest;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectInfo;
import com.company.product.hypervisors.physical.volatiles.PhysicalVolatileObjectServiceIntegration;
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
 * Records the volatile objects a job leaves on a physical machine against the discovery item of
 * the role that reports them: the source item for the source and its transporter, the target item
 * for the target and its transporter.
 */
public class PhysicalJobVolatileObjectListener extends AbstractJobVolatileObjectListener {

    /**
     * Used only to reattach the chosen discovery item before its id is read.
     */
    private final GenericResolver gr;
    /**
     * Answers reports from the SOURCE and SOURCE_TRANSPORTER roles.
     */
    private final PhysicalDiscoveryItem sourceDi;
    /**
     * Answers reports from the TARGET and TARGET_TRANSPORTER roles.
     */
    private final PhysicalDiscoveryItem targetDi;

    /**
     * Either item may be null; a report for a role whose item is null is refused.
     */
    public PhysicalJobVolatileObjectListener(VolatileObjectService volatileObjectService,
                                             GenericResolver gr,
                                             RunAsService runAsService, AccountInfo accountInfo, @N Job job,
                                             @N PhysicalDiscoveryItem sourceDi,
                                             @N PhysicalDiscoveryItem targetDi,
                                             EventConstants.ACTIVITY operationType) {
        super(volatileObjectService, runAsService, accountInfo, job, operationType);
        this.gr = gr;
        this.sourceDi = sourceDi;
        this.targetDi = targetDi;
    }

    @Override
    protected CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.PHYSICAL;
    }

    @Override
    protected String getIntegrationObjectType() {
        return PhysicalVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString();
    }

    /**
     * Either a report gets an info object carrying an id, or the call throws
     * FeatureNotSupportedException; no null result is returned.
     */
    @Override
    protected VolatileObjectInfo getObjectInfo(ReportCreationRequest request) {
        PhysicalDiscoveryItem di;
        switch (request.getRoleHint().getRole()) {
            case SOURCE:
            case SOURCE_TRANSPORTER:
                di = sourceDi;
                break;
            case TARGET:
            case TARGET_TRANSPORTER:
                di = targetDi;
                break;
            // Any role beyond the four listed lands here, so a newly added role is refused until
            // it is mapped to an item.
            default:
                throw new FeatureNotSupportedException("unsupported job role for volatile object");
        }

        // Reached when the role is known but the job supplied no item for it; the message is
        // localized, unlike the role error above.
        if (di == null) {
            throw new FeatureNotSupportedException(Lang.get("physical.services.volatile.not.supported"));
        }

        // The item was captured at construction, so it goes through the resolver to bind it to the
        // current session before getId is read.
        di = gr.reattach(di);

        // The activity comes from the base listener, so every object this listener records shares
        // one activity.
        return new PhysicalVolatileObjectInfo()
                .setDiId(di.getId())
                .setActivity(getActivity());
    }
}
