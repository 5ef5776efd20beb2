/*
 * Raises the persisted alarm joex22, at WARNING or ERROR only, for a job object whose source or
 * target host the transporters cannot reach. The constructor sets the job info, the vid and the
 * texts. It then turns each host and its addresses into verdicts through addHostVerdicts and hands
 * the list to keepVerdicts. keepVerdicts stores the list twice: as the verdicts field, and as the
 * UTF-8 bytes of a serialized Custom in customInfo, which is the form exposed through
 * CustomInfoAware.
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
import com.company.product.utils.RenderingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The transporters set for a job object cannot reach its source or its target host. The host and
 * the addresses tried are kept for the alarm's details.
 */
@EventObject(
        uuid = "9F1572AFC0B25FFDA0DF41B6836DCE41",
        id = "joex22",
        isTransient = false,
        supportedSeverities = {
                PlatformEventConstants.SEVERITY.WARNING,
                PlatformEventConstants.SEVERITY.ERROR
        })
public class NoTransporterToHostConnectionAlarm extends AbstractJobEvent implements CustomInfoAware {

    /**
     * The details kept with the alarm.
     */
    public static class Custom {
        private short v = 1;
        /**
         * Holds the very list passed in, not a copy.
         */
        private List<TransporterDetectionResponse.Verdict> verdicts;

        public Custom(List<TransporterDetectionResponse.Verdict> verdicts) {
            this.verdicts = verdicts;
        }

        public List<TransporterDetectionResponse.Verdict> getVerdicts() {
            return verdicts;
        }
    }

    // Set by keepVerdicts or by any caller of setCustomInfo. getCustomInfo hands back this same
    // array.
    private byte[] customInfo;

    // The field is transient, so Java serialization leaves it out. setCustomInfo does not refill
    // it, so on an instance filled only through setCustomInfo, getVerdicts returns null.
    private transient List<TransporterDetectionResponse.Verdict> verdicts;

    // The bytes capture the list as it stands at this call. Later changes to the list show up in
    // getVerdicts but not in customInfo.
    private void keepVerdicts(List<TransporterDetectionResponse.Verdict> verdicts) {
        this.verdicts = verdicts;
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

    public NoTransporterToHostConnectionAlarm(Job job, Identifiable sourceObject, Identifiable sourceHost, String[] sourceHostAddresses,
                                              Identifiable targetHost, String[] targetHostAddresses, JobTypeDescriptor descriptor) {
        if (job != null) {
            setJobInfo(EventJobInfo.create(job.getId()));
        }
        // The text prefers the source host and falls back to the target host only when there is no
        // source host. For example, a null source and a target H give H, and two nulls give a null
        // name.
        Identifiable host = sourceHost != null ? sourceHost : targetHost;
        // sourceObject is required, because its vid and its name are read without a null check.
        setRelatedVids(InventoryTypeService.toVid(sourceObject));
        setL7Title("notification.joex22.title", sourceObject.getName());
        setL7Description("notification.joex22.text", sourceObject.getName(), descriptor == null ? null : descriptor.getSourceObject(false),
                host == null ? null : host.getName());
        // Source verdicts are added before target verdicts, so they come first in the list.
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        addHostVerdicts(verdicts, sourceHost, sourceHostAddresses);
        addHostVerdicts(verdicts, targetHost, targetHostAddresses);
        keepVerdicts(verdicts);
    }

    // Only appends to the list and never clears it. Example: a source host with addresses a and b,
    // plus a target host with no addresses, gives three verdicts: CANNOT_PING for a, CANNOT_PING
    // for b, then NO_VALID_IP with a null address for the target.
    private static void addHostVerdicts(List<TransporterDetectionResponse.Verdict> verdicts, Identifiable host, String[] addresses) {
        // A null host adds nothing, so when only one side is given, only that side is recorded.
        if (host == null) {
            return;
        }
        // A null array and an empty array are treated alike: one NO_VALID_IP verdict for the host,
        // with no address.
        if (addresses == null || addresses.length == 0) {
            verdicts.add(TransporterDetectionResponse.Verdict.hostNotAvailable(host.getName(), null, TransporterDetectionResponse.REASON.NO_VALID_IP));
            return;
        }
        for (String address : addresses) {
            verdicts.add(TransporterDetectionResponse.Verdict.hostNotAvailable(host.getName(), address, TransporterDetectionResponse.REASON.CANNOT_PING));
        }
    }
}
