/*
 * Defines a non-transient event for a job action on a tape device, with or without an owning job.
 * Both constructors build the same title and description through one shared helper, after the
 * parent has set the device name and type.
 */
package com.company.product.services.tape.core.event;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.utils.StringUtils;

@EventObject(uuid = "1E3DE3E82BB14D1C95EB781A6DA68E30", id = "error257", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class EventError257 extends AbstractTapeEvent {

	/**
	 * Creates the event for a job on a tape device
	 *
	 * @param job                 job the event belongs to
	 * @param tapeDevice          {@link TapeDevice}
	 * @param jobAction           name of the action
	 * @param existingTapeBarcode reason text, trailing dots are removed
	 */
    public EventError257(Job job, TapeDevice tapeDevice, String jobAction, String existingTapeBarcode) {
        // The job-bound form passes the job to the parent, and the text that follows is the same
        // as in the device-only form.
        super(job, tapeDevice);
        createText(jobAction, existingTapeBarcode);
    }

    /**
     * Creates the event for a tape device
     *
     * @param tapeDevice          {@link TapeDevice}
     * @param jobAction           name of the action
     * @param existingTapeBarcode reason text, trailing dots are removed
     */
    public EventError257(TapeDevice tapeDevice, String jobAction, String existingTapeBarcode) {
        super(tapeDevice);
        createText(jobAction, existingTapeBarcode);
    }

    
    // Shared by both constructors so the two forms produce identical text. It must run after
    // super, because it reads deviceName and deviceType.
    private void createText(String jobAction, String existingTapeBarcode) {
    	this.setL7Title("notification.error257.title", jobAction, this.deviceName, this.deviceType);
    	// The title leads with the action, while the description leads with the device name and
    	// type. The reason text goes through removeLastDots before it is inserted.
    	this.setL7Description("notification.error257.text", this.deviceName, this.deviceType, jobAction, StringUtils.removeLastDots(existingTapeBarcode));
    }
    
}
