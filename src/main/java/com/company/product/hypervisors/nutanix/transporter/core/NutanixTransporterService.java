/*
 * Spring service that acts as the Nutanix entry point for transporter management. Adding, updating
 * and deploying a transporter are each passed unchanged to the injected
 * ManageNutanixTransporterOperation, and its response or TransporterServiceException goes straight
 * back to the caller. Building the info package is handed to the deployment service instead. The
 * class keeps no state beyond its two injected collaborators.
 */
package com.company.product.hypervisors.nutanix.transporter.core;

import com.company.product.hypervisors.nutanix.transporter.core.call.AddNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.call.UpdateNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentService;
import com.company.product.hypervisors.nutanix.transporter.operations.ManageNutanixTransporterOperation;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NutanixTransporterService {

    @Autowired
    private ManageNutanixTransporterOperation      manageNutanixTransporterOperation;
    @Autowired
    private NutanixTransporterDeploymentService    nutanixTransporterDeploymentService;

    public EditTransporterResponse add(AddNutanixTransporterRequest request) throws TransporterServiceException {
        return manageNutanixTransporterOperation.add(request);
    }

    public EditTransporterResponse update(UpdateNutanixTransporterRequest request) throws TransporterServiceException {
        return manageNutanixTransporterOperation.update(request);
    }

    public EditTransporterResponse deploy(DeployNutanixTransporterRequest request) throws TransporterServiceException {
        return manageNutanixTransporterOperation.deploy(request);
    }

    /**
     * Returns the file that the deployment service creates from the host's metadata. Any failure,
     * including unchecked exceptions and errors, is wrapped in TransporterServiceException so
     * callers handle one checked type.
     */
    public File getInfoPackage(TransporterHost th) throws TransporterServiceException {
        try {
            return nutanixTransporterDeploymentService.createMetadata(th);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
