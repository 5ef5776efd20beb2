/*
 * Builds a persistent job event reporting that a backup object's hypervisor type is unsupported.
 * The constructor records the item's id and inventory type UUID as the two parameters exposed
 * through ParameterAware. It links the event to the job and the item, and fills in a localized
 * title and description whose wording depends on the item's hypervisor type.
 */
package com.company.product.hypervisors.nas.discovery.core.event;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;

/**
 * "Hypervisor type is not supported." event.
 */
@EventObject(
		uuid = "8A9E9EFF39E3765D0139E3784DC35151",
		id = "error308",
		isTransient = false,
		unique = true,
		supportedSeverities = {
				PlatformEventConstants.SEVERITY.DEBUG,
				PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.INFO,
				PlatformEventConstants.SEVERITY.WARNING
		}
)
public class EventError308 extends AbstractJobEvent implements ParameterAware {
	// Id of the backup object, returned as the left parameter.
	private Long objectId;

	// UUID of the backup object's inventory type, returned as the right parameter.
	private Long rParam;

	public EventError308(Job job, Identifiable sourceLu, BackupObject sourceItem) {
		TypeInfo sourceItemType = InventoryTypeService.getTypeInfoFromInstance(sourceItem);

		objectId = sourceItem.getId();

		rParam = sourceItemType.getTypeUuid();

		setJobInfo(EventJobInfo.create(job.getId()));
		setRelatedVids(InventoryTypeService.toVid(sourceItem));

		// Both localized texts branch on this value, so it must be non-null: a switch over a null
		// enum throws NullPointerException.
		CommonConstants.HvType hvType = sourceItem.getHvType();

		setL7Title(
				"notification.error308.title",
				getDisplayName(hvType),
				job.getName()
		);
		// The description's arguments are the display name, the source's name and the matching
		// unsupported-type text, in that order.
		setL7Description(
				"notification.error308.text",
				getDisplayName(hvType),
				sourceLu.getName(),
				getUnSupportedType(hvType)
		);
	}

	// Maps OFFICE365 and NAS to their own localized names; every other hypervisor type gets a
	// shared unknown name.
	private String getDisplayName(CommonConstants.HvType hvType) {
		switch (hvType) {
			case OFFICE365:
				return Lang.get("notification.error308.display.microsoft365");
			case NAS:
				return Lang.get("notification.error308.display.nas");
			default:
				return Lang.get("notification.error308.display.unknown");
		}
	}

	// Same three-way split as getDisplayName, but picks the text that describes what is
	// unsupported for that type.
	private String getUnSupportedType(CommonConstants.HvType hvType) {
		switch (hvType) {
			case OFFICE365:
				return Lang.get("notification.error308.display.microsoft365.unsupported");
			case NAS:
				return Lang.get("notification.error308.display.nas.unsupported");
			default:
				return Lang.get("notification.error308.display.unknown.unsupported");
		}
	}

	@Override
	public Long getLParam() {
		return objectId;
	}

	@Override
	public Long getRParam() {
		return rParam;
	}
}
