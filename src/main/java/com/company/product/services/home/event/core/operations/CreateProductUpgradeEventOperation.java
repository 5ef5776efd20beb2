/*
 * run reads the current and previous product versions and the update time from VersionService and
 * returns them as one ProductUpgradeEvent, a ProductEvent that CreateEventBundleOperation can
 * write into a bundle. Any failure is wrapped in CallHomeEventServiceException.
 */
package com.company.product.services.home.event.core.operations;

import com.company.product.api.support.eventBundle.ProductEvent;
import com.company.product.services.home.event.core.CallHomeEventServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Creates the event that tells the update server this installation was updated: from which
 * version, to which version and build, and when.
 */
@Component
public class CreateProductUpgradeEventOperation {

    /**
     * The value of the event's type field, by which a reader of the bundle tells this event apart.
     */
    public static final String EVENT_TYPE = "PRODUCT_UPGRADE";

    public ProductEvent run() throws CallHomeEventServiceException {
        try {
            ProductVersion version = VersionService.getProductVersion();
            // May be null; the current time is used instead, so updated is always set.
            DateTime updated = VersionService.getProductUpdatedDate();
            return new ProductUpgradeEvent()
                    .setType(EVENT_TYPE)
                    .setPreviousVersion(VersionService.getPreviousProductVersion())
                    .setVersion(version.getVersion())
                    .setBuild(version.getBuild())
                    .setUpdated((updated != null ? updated : DatetimeUtils.getCurrentDatetime()).getMillis());
        } catch (Throwable t) {
            throw new CallHomeEventServiceException(t);
        }
    }

    /**
     * The product upgrade, as it is written into the event bundle.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    public static class ProductUpgradeEvent extends ProductEvent {

        /**
         * Always EVENT_TYPE when built by run.
         */
        private String type;
        /**
         * Passed through from VersionService without checks.
         */
        private String previousVersion;
        private String version;
        private String build;
        /**
         * Milliseconds since the epoch.
         */
        private long updated;
    }
}
