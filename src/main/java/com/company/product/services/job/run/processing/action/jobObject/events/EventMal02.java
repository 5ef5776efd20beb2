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
 * See also {@link EventError349} and {@link EventError354}.
 *
 * <ul>
 * <li>context: {@link Job}</li>
 * <li>item: {@link String} The backup name.
 * <li>item: {@link String} The message.
 * <li>item: {@link String} The disk name.
 * <li>item: {@link ScanDiskResponse.ScanLog} The scan log.
 * <li>severity: {@link PlatformEventConstants.SEVERITY#ERROR} or {@link PlatformEventConstants.SEVERITY#WARNING}
 * </ul>
 */
@EventObject(
        uuid = "4302441212F84C13BC117D3293A3BCA7",
        id = EventMal02.MAL_02,
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventMal02 extends AbstractJobEvent implements CustomInfoAware {

    // Also used as the @EventObject id, so changing this value changes the event's registered id.
    public static final String MAL_02 = "mal02";

    private byte[] customInfo;

    public EventMal02(Job context, String backupName, String message, String diskName, ScanDiskResponse.ScanLog scanLog) {

        // A null job is allowed. The event then has no job info, but the title, description and
        // scan log are still set.
        if(context != null) {
            setJobInfo(EventJobInfo.create(context.getId()));
        }

        // The key prefix here is "notification.error.mal02", not the "notification.errorNNN" form
        // used by the other scan events.
        setL7Title("notification.error.mal02.title", backupName);
        
        setL7Description("notification.error.mal02.text", message, diskName);

        // The scan log is attached as the UTF-8 bytes of its serialized text.
        setCustomInfo(RenderingUtils.serialize(scanLog).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] getCustomInfo() {
        // Returns the stored array itself, not a copy.
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }
}
