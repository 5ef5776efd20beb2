/*
 * A Spring component that measures JVM heap headroom when run and logs the result. It returns
 * whether the free memory clears a threshold read from settings on every call. Any failure, errors
 * included, reaches the caller as a MaintenanceServiceException.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Checks the free memory of the JVM: below the share of the maximum heap that the setting
 * "system.product.free.memory.threshold" gives (0.1 by default), a warning is logged.
 */
@Component
public class CheckApplicationHasEnoughMemoryOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * @return whether the free memory is above the threshold
     */
    public boolean run() throws MaintenanceServiceException {
        try {
            Float threshold = settingsService.getFloatValue("system.product.free.memory.threshold", CommonConstants.FREE_MEMORY_THRESHOLD);
            Runtime runtime = Runtime.getRuntime();
            long max = runtime.maxMemory();
            // Used memory is the heap allocated so far minus its unused part; the heap may still
            // grow up to maxMemory.
            long used = runtime.totalMemory() - runtime.freeMemory();
            // Free counts room the heap has not taken yet; e.g. max 1000 MB, total 600 MB and 100
            // MB unused give used 500 and free 500.
            long free = max - used;
            // The example with threshold 0.1 needs 100 MB free and passes. A null setting falls
            // back to the constant, and the product is cut to a long.
            boolean enough = free >= (long) (max * (threshold == null ? CommonConstants.FREE_MEMORY_THRESHOLD : threshold));
            if (enough) {
                alerter.info("JVM memory: {} bytes free of {}", free, max);
            } else {
                alerter.warn("JVM memory is low: {} bytes free of {} (threshold {})", free, max, threshold);
            }
            return enough;
        } catch (Throwable t) {
            // Everything, errors included, is wrapped so callers handle one exception type.
            throw new MaintenanceServiceException(t);
        }
    }
}
