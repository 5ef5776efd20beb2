/*
 * Chooses and locks transporters for physical file-level jobs. selectAndLockTransporters
 * reattaches the request's source object, job and options through gr, then asks the inherited
 * detectFixedTransporters for fixed source and target hosts. It passes those hosts, with the
 * request's lock flags, disk count and load data, to the inherited assignTransporterLoad. Any job
 * type other than FILE_LEVEL, and any Throwable on the way, ends in a failed response. The host
 * and LU-object hooks return empty arrays or null, while the fixed-transporter hooks accept only
 * PhysicalMachine instances and delegate to the physical transporter host service.
 */
package com.company.product.hypervisors.physical.job.run.action.transporter;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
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
public class FileLevelTransporterSelectionService extends AbstractTransporterSelectionService {

    @Autowired
    protected PhysicalTransporterHostService physicalTransporterHostService;

    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            // The reattached source object, job and options, not the request's own references, are
            // what detection and load assignment receive.
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            JobOptions options = gr.reattach(request.getOptions());
            EventConstants.ACTIVITY activity = request.getActivity();
            CommonConstants.HvType hvType = request.getHvType();
            Job.TYPE jobType = request.getJobType();
            // Any other job type throws FeatureNotSupportedException, which the catch below logs
            // and turns into fail(false), so callers get a failed response rather than the
            // exception.
            if (jobType == Job.TYPE.FILE_LEVEL) {
                DetectFixedTransportersResponse detectResponse = detectFixedTransporters(job, request.getSiteRecoveryAction(), jobType, hvType,
                        activity, sourceObject, request.getTargetStorageVid());
                if (detectResponse.isFailed()) {
                    return SelectAndLockTransportersResponse.fail(false);
                }
                // The target host must be both marked fixed and non-null; the source host is not
                // checked here and is passed on exactly as detection returned it.
                if (!detectResponse.istTransporterFixed() || detectResponse.gettTransporterHost() == null) {
                    return SelectAndLockTransportersResponse.fail(false);
                }
                TransporterHost sTransporterHost = detectResponse.getsTransporterHost();
                TransporterHost tTransporterHost = detectResponse.gettTransporterHost();
                // The response of assignTransporterLoad is returned unchanged, so its success or
                // failure is the result of the whole selection.
                return assignTransporterLoad(job, options, sourceObject, request.getStopListener(),
                        request.getTransporterLoadResult(),
                        request.isLockSourceTransporter(), request.isLockTargetTransporter(),
                        request.getDiskCount(), sTransporterHost, tTransporterHost);
            } else {
                throw new FeatureNotSupportedException("Unsupported job type " + jobType);
            }
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(false);
        }
    }

    /**
     * The host-based hooks from here through getTargetLuObjects give no parents, hosts or LU
     * objects: arrays come back empty and hosts come back null.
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
    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        // Only a PhysicalMachine gets a transporter; any other VirtualMachine, or null, yields
        // null because instanceof is false for null.
        if (virtualMachine instanceof PhysicalMachine) {
            return physicalTransporterHostService.getTransporterOnPhysicalMachine((PhysicalMachine) virtualMachine);
        }
        return null;
    }

    @Override
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        // Example: a PhysicalMachine gives true; a TransporterHost gives its isFromDeployment
        // flag, which overrides the first check; anything else, including null, gives false.
        boolean result = sourceItem instanceof PhysicalMachine;
        if (sourceItem instanceof TransporterHost) {
            result = ((TransporterHost) sourceItem).isFromDeployment();
        }
        return result;
    }
    @Override
    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        // Uses the same filtering as getFixedTransporterOnVm, but asks the service for the
        // machine's proxy transporter.
        if (virtualMachine instanceof PhysicalMachine) {
            return physicalTransporterHostService.getProxyTransporterOnPhysicalMachine((PhysicalMachine) virtualMachine);
        }
        return null;
    }
}
