/*
 * Builds a persistent event reporting a finished system restore between two licenses; it keeps no
 * fields of its own and puts everything into its localized description.
 */
package com.company.product.services.selfbackup.core.event;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

@EventObject(uuid = "477115EE5A554DDF853C27C6D8345C77", id = "sbk.restore.finished", isTransient = false,
        supportedSeverities = { PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING })
public class RestoreSystemFinishedEvent extends AbstractEvent {

    // Both licenses must be non-null. Each license type is resolved from its raw type and
    // properties, and the description gets seven arguments in order: source type, owner and UUID,
    // then target type, owner and UUID, then the duration.
    public RestoreSystemFinishedEvent(ProductLicense sourceLicense, ProductLicense targetLicense, int secondsSpent) {
        LicensingConstants.TYPE sourceType = LicensingUtils.resolveType(sourceLicense.getRawType(), sourceLicense.getProperties());
        LicensingConstants.TYPE targetType = LicensingUtils.resolveType(targetLicense.getRawType(), targetLicense.getProperties());
        setL7Title("selfbackup.event.restore.finished.title");
        setL7Description("selfbackup.event.restore.finished.text",
                sourceType, sourceLicense.getOwnerName(), sourceLicense.getUuid(),
                targetType, targetLicense.getOwnerName(), targetLicense.getUuid(),
                RenderingUtils.prettySeconds(secondsSpent));
    }
}
