/*
 * Compares the usable space on the filesystem that holds the relative "userdata" folder with a
 * configured byte threshold. run reads the threshold and raises an EventError239 alarm when space
 * is below it. Otherwise it dismisses all such alarms, and it wraps any throwable in
 * MaintenanceServiceException. queryLatestEventError239 separately loads the newest stored event
 * named error239 inside a read-only transaction.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.EventError239;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Checks that the installation partition has at least the configured minimum of free space
 * (4GB by default). If not, it raises an alarm; otherwise it dismisses earlier ones.
 */
@Component
public class CheckApplicationHasEnoughFreeSpaceOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public Event queryLatestEventError239() {
        // Sorted by "added" descending, so index 0 is the most recent; the method returns null
        // when no such event exists.
        List<Event> alarms = gr.getMultipleByAttribute(Event.class,
                Restriction.desc("added"), "name", "error239");
        Event event = null;
        if (CollectionUtils.isNotNullAndNotEmpty(alarms)) event = alarms.get(0);
        return event;
    }

    public void run() throws MaintenanceServiceException {
        try {
            Long minFreeSpaceByte = settingsService.getLongValue(
                    "system.product.min.free.space.byte", CommonConstants.MIN_WARNING_FREE_SPACE);
            alerter.l7info("services.maintenance.check.free.space.start", minFreeSpaceByte);
            // Passing true also logs the measured free space before the comparison.
            if (!checkFreeSpaceMinimum(minFreeSpaceByte, true)) {
                alerter.alarmError(EventConstants.SOURCE.MAINTENANCE,
                        new EventError239(VersionService.getProductVersion().getSupportEmail(),
                                minFreeSpaceByte, CommonConstants.MIN_STARTUP_FREE_SPACE));
            } else {
                alerter.dismissAlarmsWithName(EventError239.class);
            }
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    public boolean checkFreeSpaceMinimum(long minFreeSpaceByte, boolean log) {
        // The path is relative, so it resolves against the process working directory.
        File productFolder = new File("userdata");

        // use nio primarily and fall back to File.getUsableSpace if nio raises an error
        long freeSpace;
        try {
            FileStore store = Files.getFileStore(productFolder.toPath());
            freeSpace = store.getUsableSpace();
        } catch (Throwable t) {
            alerter.error(t);
            freeSpace = productFolder.getUsableSpace();
        }
        if (log) {
            alerter.l7info("services.maintenance.check.free.space.value", freeSpace);
        }

        // Equality passes. With a threshold of 1000 bytes, 1000 free bytes returns true and 999
        // returns false.
        return freeSpace >= minFreeSpaceByte;
    }
}
