/*
 * Builds a persistent alarm for one S3 compatible discovery item whose refresh stopped because its
 * access key and endpoint are already held by another item. The constructor uses the item's name
 * in the localized texts and its id as lParam; getLParam and getRParam return the id and the item
 * type id, and together they point at the affected item.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.event;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Persistent alarm for a discovery item whose refresh failed because another item already holds the same access key and endpoint. INFO, WARNING and
 * ERROR severities are allowed.
 */
@EventObject(
        uuid = "5A4CE7E36F0842738B67B77AA174E71B",
        id = "s3compatible.discovery.item.duplicate.account",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING
        }
)
public class S3CompatibleDuplicateAccountAlarm extends AbstractEvent implements ParameterAware {

    // Taken once from the item and final, so later changes to the item are not reflected.
    private final Long lParam;

    // The discovery item type id; with lParam, the item id, it names the affected item.
    private static final Long rParam = S3CompatibleConstants.TYPE.S3_COMPATIBLE_DISCOVERY_ITEM.getTypeUuid();

    public S3CompatibleDuplicateAccountAlarm(S3CompatibleDiscoveryItem di) {
        // Calls getName on the item first, so a null item throws before the alarm is built.
        setL7Title("s3compatible.event.di.update.failed.title", di.getName());
        // Shares its title key with the other update-failure alarms; only this description key
        // names the duplicate cause.
        setL7Description("s3compatible.event.di.update.failed.duplicate.account", di.getName());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    // A static value, identical for every instance and every item.
    public Long getRParam() {
        return rParam;
    }
}
