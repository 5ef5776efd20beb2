/*
 * Alarm raised when updating a remote transporter or agent fails. The first constructor picks a
 * not-supported message, one of two exit code specific texts, or a generic text; the second builds
 * a failure text from a supplied reason. Wherever a VID would appear, multitenancy mode switches
 * to a variant with only the host name. The host id becomes the left parameter and the transporter
 * type uuid the right parameter, both read through ParameterAware.
 */
package com.company.product.services.autoupdate.core.event;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "FCECF538CDCF49F6856DAB2B1FA196EB", id = "error373", isCritical = true, isTransient = false, dismissible = true, unique = false, supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class EventError373 extends AbstractEvent implements ParameterAware {

	private Long lParam;
	private static Long rParam = ResourceConstants.TYPE.TRANSPORTER.getTypeUuid();
	// Free-space minimums in megabytes shown in the not-enough-space text: 100 for a VM agent, 300
	// otherwise.
	private static int AGENT_FREE_SPACE_MINIMUM_MB = 100;
	private static int TRANSPORTER_FREE_SPACE_MINIMUM_MB = 300;

	public EventError373(TransporterHost transporterHost, Integer exitCode) {
		super();
        setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
        String transporterName = transporterHost.getName();
        // A null exit code on a host that is not GENERIC selects the not-supported text and keeps
        // the failed title. A GENERIC host goes to the branch below even without an exit code.
        if (exitCode == null && !TransporterHost.TYPE.GENERIC.equals(transporterHost.getType())) {
        	if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
        		setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text.mt", transporterName);
        	} else {
        		setL7Description("autoupdate.alarm.update.remote.transporter.not.support.text", InventoryTypeService.toVid(transporterHost), transporterName);
        	}
        } else {
        	// This branch replaces the title, naming the host and labelling it agent or
        	// transporter according to isVmAgent.
        	setL7Title("notification.error373.title", transporterName, transporterHost.isVmAgent() ? Lang.get("common.type.agent") : Lang.get("common.type.transporter"));
        	// Testing exitCode for null first keeps the comparisons from running on a null value;
        	// a null code here falls through to the generic text.
        	if (exitCode != null && exitCode == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE) {
        		setL7Description("notification.error373.text1", transporterName, transporterHost.isVmAgent() ? Lang.get("common.type.agent") : Lang.get("common.type.transporter"));
        	} else if (exitCode != null && exitCode == PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE) {
        		// This text uses the host address rather than the name. For example, a VM agent is
        		// told 100 MB is the minimum.
        		setL7Description("notification.error373.text2", transporterHost.getHost(), transporterHost.isVmAgent() ? AGENT_FREE_SPACE_MINIMUM_MB : TRANSPORTER_FREE_SPACE_MINIMUM_MB);
        	} else {
        		setL7Description("notification.error373.text");
        	}
        }
        // Both constructors set lParam from the transporter host id.
        lParam = transporterHost.getId();
	}

	// Accepts any Identifiable, not only a TransporterHost, and puts the caller's failure reason
	// last in the description.
	public EventError373(Identifiable transporterHost, String failureReason) {
		super();
		setL7Title("autoupdate.alarm.update.remote.transporter.failed.title");
		if (MultitenancyInfoService.isMultitenancyModeEnabled()) {
			setL7Description("autoupdate.alarm.update.remote.transporter.failed.text.mt", transporterHost.getName(), failureReason);
		} else {
			setL7Description("autoupdate.alarm.update.remote.transporter.failed.text", InventoryTypeService.toVid(transporterHost), transporterHost.getName(), failureReason);
		}
		lParam = transporterHost.getId();
	}

	public Long getLParam() {
		return lParam;
	}

	public Long getRParam() {
		return rParam;
	}

}
