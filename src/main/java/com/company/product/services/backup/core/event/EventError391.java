/*
 * Builds a persistent, critical error391 notification naming a repository's immutability
 * configuration and desired name in its title and the user in its description, with the repository
 * id as the left parameter.
 */
package com.company.product.services.backup.core.event;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.i18n.Lang;

@EventObject(uuid = "1802d90777214893ac21a2aece76cf2b",
		id = "error391",
		isTransient = false,
		isCritical = true,
		supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
				PlatformEventConstants.SEVERITY.WARNING })
public class EventError391 extends AbstractRepositoryEvent {

    public EventError391(BackupRepository br, String userName) {
        // NEC_HYDRASTOR selects the worm configuration key; every other device type, null
        // included, selects the retention lock key.
        String configuration = Lang.get(BackupRepository.DEVICE_TYPE.NEC_HYDRASTOR == br.getDeviceType() ? "name.immutability.config.worm" : "name.immutability.config.retention.lock");
        setL7Title("notification.error391.title", configuration, br.getNameDesired());
        setL7Description("notification.error391.text", userName);
        lParam = br.getId();
    }

}
