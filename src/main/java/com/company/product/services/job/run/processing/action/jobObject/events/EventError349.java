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
 * <li>item: {@link String} Disk name</li>
 * <li>item: {@link ScanDiskResponse.ScanLog} Scan log</li>      
 * <li>severity: {@link PlatformEventConstants.SEVERITY#ERROR} or {@link PlatformEventConstants.SEVERITY#WARNING}</li>
 * </ul> 
 */
@EventObject(
        uuid = "9A5B884BC13C4FEB9753DB38EF70A47D",
        id = "error349", 
        supportedSeverities = {PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class EventError349 extends AbstractJobEvent implements CustomInfoAware {

    // Holds the serialized scan log. It is set in the constructor and can be replaced through
    // setCustomInfo.
    private byte[] customInfo;
    
    public EventError349(Job context, String backupName, String reason, String diskName, 
            ScanDiskResponse.ScanLog scanLog) {
        
        // A null job is allowed. The event then has no job info, but the title, description and
        // scan log are still set.
        if(context != null) {
            setJobInfo(EventJobInfo.create(context.getId()));
        }

        setL7Title("notification.error349.title", backupName);
        
        setL7Description("notification.error349.text", reason, diskName);
        
        // The scan log is attached as the UTF-8 bytes of its serialized text, not as an object.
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
