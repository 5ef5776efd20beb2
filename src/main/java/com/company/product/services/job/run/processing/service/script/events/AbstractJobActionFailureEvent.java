/*
 * The constructor does all the work. It links the event to the job when there is one, and builds
 * the title and description message keys from the prefix, e.g. "notification.joex113" gives
 * "notification.joex113.title" and "notification.joex113.text". It then keeps the reason and error
 * output twice: as a Custom object, and as that object serialized to a UTF-8 string in the bytes
 * the CustomInfoAware interface exposes. Subclasses only pick the prefix.
 */
package com.company.product.services.job.run.processing.service.script.events;

import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;

/**
 * A job's pre or post action (a local script) that failed: the action, the reason, and what the
 * script wrote to its error stream, kept as custom info for the event's details.
 */
public abstract class AbstractJobActionFailureEvent extends AbstractJobEvent implements CustomInfoAware {

    /**
     * The details kept with the event.
     */
    public static class Custom {
        private short v = 1;
        /**
         * The raw reason is kept here as given; the description receives getReason(reason)
         * instead.
         */
        private String reason;
        private String systemErr;

        public Custom(String reason, String systemErr) {
            this.reason = reason;
            this.systemErr = systemErr;
        }

        public String getReason() {
            return reason;
        }

        public String getSystemErr() {
            return systemErr;
        }
    }

    /**
     * The form of the details exposed through CustomInfoAware; it is set once in the constructor
     * and can be replaced through setCustomInfo.
     */
    private byte[] customInfo;

    /**
     * Transient, so Java serialization leaves it out and a deserialized event returns null from
     * getCustomInfoHolder while customInfo remains.
     */
    private transient Custom customInfoHolder;

    protected AbstractJobActionFailureEvent(String keyPrefix, Job job, String actionName, String reason, String systemErr) {
        // With a null job the event carries no job info, and the title gets null as the job name.
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setL7Title(keyPrefix + ".title", job == null ? null : job.getName(), actionName);
        setL7Description(keyPrefix + ".text", actionName, getReason(reason));
        customInfoHolder = new Custom(reason, systemErr);
        // The holder must exist before this line, since it is what gets serialized into the bytes.
        setCustomInfo(RenderingUtils.serialize(customInfoHolder).getBytes(StandardCharsets.UTF_8));
    }

    public Custom getCustomInfoHolder() {
        return customInfoHolder;
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        // Replaces only the bytes, not customInfoHolder, so after this call the two can disagree.
        this.customInfo = customInfo;
    }
}
