/*
 * Builds a persistent alarm for one S3 compatible discovery item whose refresh was stopped by
 * refused or under-permitted keys. The constructor takes the item's name for the localized texts
 * and its id for lParam; getLParam and getRParam then return the id and the item type id, and this
 * pair links the alarm to that item.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.event;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because the access keys are refused or lack a permission. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "BD7A9976A64C4103990ED802F3AB9718",
        id = "s3compatible.discovery.item.credentials.incorrect",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class S3CompatibleCredentialsIncorrectAlarm extends AbstractEvent implements ParameterAware {

    // Read once from the item; being final, it does not follow later changes to the item.
    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeUuid();

    public S3CompatibleCredentialsIncorrectAlarm(S3CompatibleDiscoveryItem di) {
        // A null item fails here with a NullPointerException, before any field is set.
        setL7Title("s3compatible.event.di.update.failed.title", di.getName());
        // The title key is shared by all the update-failure alarms, so this description key is
        // what tells the cause apart.
        setL7Description("s3compatible.event.di.update.failed.credentials.incorrect", di.getName());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    // Every instance returns the same static type id, whichever item raised the alarm.
    public Long getRParam() {
        return rParam;
    }
}
