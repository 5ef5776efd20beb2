/*
 * Chooses and locks transporters for NAS backups, where a file share's transporter is fixed rather
 * than worked out from hosts. selectAndLockTransporters reattaches the request's entities and
 * rejects any job type other than backup. It then asks the base class to detect fixed transporters
 * and passes the detected source and target transporters to the base class's load assignment,
 * along with the request's lock flags. getFixedTransporterForSourceItem is the hook that maps a
 * share to its transporter, and the host and logical-unit hooks return empty arrays or null. Every
 * failure, whether thrown or reported by detection, ends as a fail(false) response.
 */
package com.company.product.hypervisors.nas.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nas.discovery.core.model.NasFileShare;
import com.company.product.hypervisors.nas.discovery.core.services.NasFileShareService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NasTransporterSelectionService extends AbstractTransporterSelectionService {

    // == Members ==
    @Autowired
    private NasFileShareService nasFileShareService;

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            // The source object, job and options are reattached before use, while the activity,
            // hypervisor type and job type are plain values taken straight from the request.
            final SourceObject sourceObject = gr.reattach(request.getSourceObject());
            final Job job = gr.reattach(request.getJob());
            final JobOptions options = gr.reattach(request.getOptions());
            final EventConstants.ACTIVITY activity = request.getActivity();
            final CommonConstants.HvType hvType = request.getHvType();
            final Job.TYPE jobType = request.getJobType();

            // Only backup is handled. For any other type the exception is caught below, so the
            // caller gets an alerted failure response rather than an exception.
            if (jobType != Job.TYPE.BACKUP) {
                throw new FeatureNotSupportedException("Unsupported job type " + jobType);
            }

            DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job,
                    request.getSiteRecoveryAction(), jobType, hvType, activity, sourceObject,
                    request.getTargetStorageVid());

            // A failed detection returns a failure at once, and no load is assigned.
            if (detectResponse.isFailed()) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            // A fixed target transporter is required. A response not marked fixed, or one marked
            // fixed that carries no target host, counts as a failure. The source transporter is
            // not checked here, so it is passed on as detected.
            if (!detectResponse.istTransporterFixed() || detectResponse.gettTransporterHost() == null) {
                return SelectAndLockTransportersResponse.fail(false);
            }

            TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
            TransporterHost tTransporterHost = detectResponse.gettTransporterHost();

            // Both detected hosts go to the base load assignment together with the stop listener,
            // the prior load result, the per-side lock flags and the disk count. Its response is
            // returned unchanged.
            return assignTransporterLoad(job, options, sourceObject, request.getStopListener(),
                    request.getTransporterLoadResult(), request.isLockSourceTransporter(),
                    request.isLockTargetTransporter(), request.getDiskCount(), sTransporterHost, tTransporterHost);
        } catch (Throwable t) {
            // Throwable is caught, so errors as well as exceptions are reported through the
            // alerter and turned into the same failure response that a failed detection gives.
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }


    /**
     * None of these host and logical-unit hooks return real data: NAS transporters come from
     * getFixedTransporterForSourceItem, not from host topology.
     */
    @Override
    protected Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
        return null;
    }

    @Override
    protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
        return new Identifiable[0];
    }

    @Override
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        // Only file shares have a fixed transporter, which is looked up through the file share
        // service. Any other source item yields null.
        if (sourceItem instanceof NasFileShare) {
            return nasFileShareService.getTransporter((NasFileShare) sourceItem);
        }
        return null;
    }

}
