/*
 * Raises the persisted alarm joex23, at WARNING or ERROR only, when no source transporter of a job
 * object can reach a target transporter. The constructor walks the map of failed pairs and builds
 * one CANNOT_PING verdict for each pair. It then passes the list to keepVerdicts, which keeps it
 * as a field and as the UTF-8 bytes of a serialized Custom behind getCustomInfo.
 */
package com.company.product.services.job.run.processing.service.transporterDetection.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.dto.EventJobInfo;
import com.company.product.services.event.core.interfaces.CustomInfoAware;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * No source transporter of a job object reaches a target transporter. Each pair that failed is
 * kept for the alarm's details.
 */
@EventObject(
        uuid = "094ABDDE679E5D60A146DF73BF3C8D3B",
        id = "joex23",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransporterToTransporterConnectionAlarm extends AbstractJobEvent implements CustomInfoAware {

    /**
     * The details kept with the alarm.
     */
    public static class Custom {
        private short v = 1;
        /**
         * This is the list serialize reads, held by reference.
         */
        private List<TransporterDetectionResponse.Verdict> verdicts;

        public Custom(List<TransporterDetectionResponse.Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<TransporterDetectionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }

    private byte[] customInfo;

    // The field is transient and is not restored by setCustomInfo. It is filled only by the
    // constructor's call to keepVerdicts.
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    private void keepVerdicts(List<TransporterDetectionResponse.Verdict> verdicts) {
        this.verdicts = verdicts;
        // These bytes are a snapshot taken at construction. If the list changes afterwards,
        // getVerdicts shows the change but customInfo does not.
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

    // The transporters map links each source transporter to the target transporters it failed to
    // reach. The map and sourceObject are both required, because both are read without a null
    // check.
    public NoTransporterToTransporterConnectionAlarm(Job job, Identifiable sourceObject, Map<TransporterHost, List<TransporterHost>> transporters,
                                                     JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("notification.joex23.title", sourceObject.getName());
        // The description gets the object's name and the descriptor's getSourceObject(false), or
        // null when no descriptor is given.
        setL7Description("notification.joex23.text", sourceObject.getName(), descriptor == null ? null : descriptor.getSourceObject(false));
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        // Builds one verdict per source-target pair, in the map's iteration order. For example,
        // {S1: [T1, T2], S2: [T1]} gives three verdicts: S1-T1, S1-T2 and S2-T1. A source with an
        // empty list adds none.
        for (Map.Entry<TransporterHost, List<TransporterHost>> entry : transporters.entrySet()) {
            for (TransporterHost other : entry.getValue()) {
                // The source transporter is passed whole, and the target is passed as its name and
                // its host.
                verdicts.add(TransporterDetectionResponse.Verdict.targetTransporterNotAvailable(entry.getKey(), other.getName(), other.getHost(),
                        TransporterDetectionResponse.REASON.CANNOT_PING));
            }
        }
        keepVerdicts(verdicts);
    }
}
