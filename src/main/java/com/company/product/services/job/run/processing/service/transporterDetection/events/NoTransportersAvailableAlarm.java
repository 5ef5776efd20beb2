/*
 * Raises the persisted alarm joex18, at WARNING or ERROR only, when no transporter can be used for
 * a job. The caller supplies the verdicts. The constructor sets the job info and the texts, but no
 * related vids. keepVerdicts then keeps the verdicts as a field and as the UTF-8 bytes of a
 * serialized Custom returned by getCustomInfo.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * No transporter could be used for a job: each one is unreachable or not in a usable state. The
 * verdicts on the transporters are kept for the alarm's details.
 */
@EventObject(
        uuid = "350C0740E158596AA5587734BF942565",
        id = "joex18",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransportersAvailableAlarm extends AbstractJobEvent implements CustomInfoAware {

    /**
     * The details kept with the alarm.
     */
    public static class Custom {
        private short v = 1;
        private List<TransporterDetectionResponse.Verdict> verdicts;

        public Custom(List<TransporterDetectionResponse.Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<TransporterDetectionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }

    private byte[] customInfo;

    // The field is transient and only keepVerdicts writes it, so setCustomInfo never changes what
    // getVerdicts returns.
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    private void keepVerdicts(List<TransporterDetectionResponse.Verdict> verdicts) {
        this.verdicts = verdicts;
        // The bytes are fixed at this call. Later edits to the list are not reflected in them.
        setCustomInfo(RenderingUtils.serialize(new Custom(verdicts)).getBytes(StandardCharsets.UTF_8));
    }

    public List<TransporterDetectionResponse.Verdict> getVerdicts() {
        return verdicts;
    }

    @Override
    public byte[] getCustomInfo() {
        return customInfo;
    }

    @Override
    public void setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
    }

    public NoTransportersAvailableAlarm(Job job, SiteRecoveryAction siteRecoveryAction, List<TransporterDetectionResponse.Verdict> verdicts) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The title takes the job's name, or null when the job is null.
        setL7Title("notification.joex18.title", job == null ? null : job.getName());
        // A missing site recovery action gives an empty string here, not null.
        setL7Description("notification.joex18.text", siteRecoveryAction == null ? "" : siteRecoveryAction.getName());
        // A null list becomes an empty one. As a result, serialize always receives a list and
        // getVerdicts never returns null after construction.
        keepVerdicts(verdicts == null ? new ArrayList<>() : verdicts);
    }
}
