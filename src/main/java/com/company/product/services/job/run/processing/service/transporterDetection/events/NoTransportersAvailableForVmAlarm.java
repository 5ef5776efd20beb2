/*
 * Raises the persisted alarm joex24, at WARNING or ERROR only, when none of the transporters that
 * serve a job object's hosts is alive. The constructor sets the job info, the vid and the texts.
 * It then builds one verdict per dead transporter and passes the list to keepVerdicts, which keeps
 * it as a field and as the UTF-8 bytes of a serialized Custom exposed through getCustomInfo.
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
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * No transporter that reaches a job object's hosts is alive. The transporters found dead are kept
 * for the alarm's details.
 */
@EventObject(
        uuid = "C1058D09DE82580AB1AC2B1FD554FA80",
        id = "joex24",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransportersAvailableForVmAlarm extends AbstractJobEvent implements CustomInfoAware {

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

    // The field is transient and is not restored by setCustomInfo. It holds whatever list the
    // constructor passed to keepVerdicts.
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    private void keepVerdicts(List<TransporterDetectionResponse.Verdict> verdicts) {
        this.verdicts = verdicts;
        // The stored bytes are a snapshot. The list and customInfo can drift apart if the list is
        // changed after this call.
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

    // sourceObject and deadTransporters are both required, as each is read without a null check.
    // The other arguments may be null.
    public NoTransportersAvailableForVmAlarm(Job job, SiteRecoveryAction siteRecoveryAction, Identifiable sourceObject,
                                             Collection<TransporterHost> deadTransporters, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("notification.joex24.title", sourceObject.getName());
        // The description arguments are the object's name, the descriptor's getSourceObject(false)
        // (or null), and the action name (or an empty string when there is no action).
        setL7Description("notification.joex24.text", sourceObject.getName(), descriptor == null ? null : descriptor.getSourceObject(false),
                siteRecoveryAction == null ? "" : siteRecoveryAction.getName());
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        // Builds one sourceTransporterNotAvailable verdict per transporter, all with reason
        // CANNOT_PING, in the collection's iteration order. An empty collection stores an empty
        // list.
        for (TransporterHost transporter : deadTransporters) {
            verdicts.add(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(transporter, TransporterDetectionResponse.REASON.CANNOT_PING));
        }
        keepVerdicts(verdicts);
    }
}
