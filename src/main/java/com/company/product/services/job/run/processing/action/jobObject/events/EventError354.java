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

/**
* Job event carrying the result of a disk scan; the serialized scan log is attached as custom info.
* <ul>
* <li>context: {@link Job}</li>
* 
* <li>item: {@link String} Backup name</li>
* <li>item: {@link String} Reason</li>
* <li>item: {@link ScanDiskResponse.ScanLog} Scan Log</li>
* <li>severity: {@link PlatformEventConstants.SEVERITY#ERROR} or {@link PlatformEventConstants.SEVERITY#WARNING}</li>
* </ul>
*/
@EventObject(
        uuid = "7ABC4D0AD81041768CCC4FAE88806BA5",
        id = EventError354.ERROR_354,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError354 extends AbstractJobEvent implements CustomInfoAware{

    // Also used as the @EventObject id, so changing this value changes the event's registered id.
    public static final String ERROR_354 = "error354";

    private byte[] customInfo;

    public EventError354(Job context, String backupName, String reason, ScanDiskResponse.ScanLog scanLog) {

        // With a null job no job info is set, but the rest of the event is still filled.
        if(context != null) {
            setJobInfo(EventJobInfo.create(context.getId()));
        }

        setL7Title("notification.error354.title", backupName);

        // Unlike the disk-scan events that take a disk name, this text takes only the reason.
        setL7Description("notification.error354.text", reason);
        
        // The scan log is attached as the UTF-8 bytes of its serialized text.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        // Returns the stored array itself, not a copy. Changes made by the caller show up in the
        // event.
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
