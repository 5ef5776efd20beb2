/*
 * Builds a job event for a named backup and also implements CustomInfoAware so that a scan log
 * travels with the event as a byte array. The constructor serializes the scan log to a string and
 * stores its UTF-8 bytes, and the getter and setter expose that array.
 */
package com.company.product.services.job.run.processing.action.jobObject.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;

import java.nio.charset.StandardCharsets;

@EventObject(uuid = "BA4D8E0414A64E6C9353E996A3A04F02", id = EventError348.ERROR_348, supportedSeverities = {
        PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError348 extends AbstractJobEvent implements CustomInfoAware {
    // This constant is used as the annotation's id, so the constant and the declared event id
    // cannot drift apart.
    public static final String ERROR_348 = "error348";

    private byte[] customInfo;

    public EventError348(Job job, String backupName, ScanDiskResponse.ScanLog scanLog) {
        // job may be null, in which case no job info is set; this event never sets related items
        // in either case.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title("notification.error348.title", backupName);
        setL7Description("notification.error348.text");
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        // Returns the stored array itself rather than a copy, so changes a caller makes to it are
        // seen by the event.
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
