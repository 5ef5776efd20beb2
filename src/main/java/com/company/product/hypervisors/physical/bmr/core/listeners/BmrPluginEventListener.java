/*
 * Listens for plugin events during physical bare-metal recovery. It passes the default event
 * source, integration, alerter and account to AbstractPluginEventListener and keeps the session,
 * source and transporter details for itself. It supplies them as BmrEventParameters whenever the
 * base class asks for parameters.
 */
package com.company.product.hypervisors.physical.bmr.core.listeners;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.plugin.core.integration.AbstractPluginEventListener;
import com.company.product.services.plugin.core.integration.PluginEventIntegration;
import com.company.product.services.plugin.core.integration.call.EventParameters;
import com.company.product.services.util.logging.Alerter;

public class BmrPluginEventListener extends AbstractPluginEventListener {
	private final String sessionUuid;
	private final String sourceVid;
    private final TransporterHostInfo sourceTransporter;
	private final TransporterHostInfo targetTransporter;
    private final EventConstants.ACTIVITY activity;
	private final String sourceStorageVid;

    public BmrPluginEventListener(final EventConstants.SOURCE defaultSource, final EventConstants.ACTIVITY activity, final PluginEventIntegration bmrPluginEventIntegration,
    		final Alerter alerter, final AccountInfo accountInfo, String sessionUuid, final String sourceVid, final TransporterHostInfo sourceTransporter,
			final TransporterHostInfo targetTransporter, final String sourceStorageVid) {
        // The base class receives only the source, integration, alerter and account; the activity
        // and the remaining values are kept here because only getEventParameters uses them.
        super(defaultSource, bmrPluginEventIntegration, alerter, accountInfo);
        this.activity = activity;
        this.sessionUuid = sessionUuid;
        this.sourceVid = sourceVid;
        this.sourceTransporter = sourceTransporter;
        this.targetTransporter = targetTransporter;
		this.sourceStorageVid = sourceStorageVid;
    }

	@Override
	protected EventParameters getEventParameters() {
		// Each call builds a new parameters object with the hypervisor type fixed to PHYSICAL and
		// a null target name. The eight-argument constructor is used, so the job event restriction
		// is null.
		return new BmrEventParameters(CommonConstants.HvType.PHYSICAL, sessionUuid, sourceVid, sourceTransporter, targetTransporter, activity, null,
				sourceStorageVid);
	}
}
