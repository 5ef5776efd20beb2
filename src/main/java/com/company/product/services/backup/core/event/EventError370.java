/*
 * Builds a persistent, critical error370 notification for a backup repository whose title names an
 * immutability feature and a device, with the repository id as the left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "59b0843dbe3d47b1bd2071e4218f96c4",
		id = "error370",
		isTransient = false,
		isCritical = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class EventError370 extends AbstractRepositoryEvent {

    public EventError370(BackupRepository br) {
        // Both lookups test the same device type: NEC_HYDRASTOR selects the worm and hydrastor
        // keys, while any other type, null included, falls to the retention lock and dellemc keys.
        String feature = Lang.get(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType() ? "name.immutability.config.worm" : "name.immutability.config.retention.lock");
        String device = Lang.get(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType() ? "name.hydrastor" : "name.dellemc");
        setL7Title("notification.error370.title", feature, device);
        lParam = br.getId();
    }

}
