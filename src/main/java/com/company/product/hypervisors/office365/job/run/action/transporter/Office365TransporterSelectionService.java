package com.company.product.hypervisors.office365.job.run.action.transporter;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Service;

/**
 * Transporter selection for Microsoft 365 backups. The source lives in the cloud: there is no
 * source or target host and no LU object, so the transporters come from the job's setup and from
 * the target backup repository.
 */
@Service
public class Office365TransporterSelectionService extends AbstractTransporterSelectionService {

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
}
