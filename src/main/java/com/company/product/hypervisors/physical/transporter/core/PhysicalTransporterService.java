/*
 * Spring service that gives callers one entry point for adding, updating and deploying physical
 * transporters. Each method passes its request unchanged to the injected
 * ManagePhysicalTransporterOperation and returns that operation's EditTransporterResponse, so
 * whatever the operation does, failures included, reaches the caller as is.
 */
package com.company.product.hypervisors.physical.transporter.core;

import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.call.UpdatePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Add, update and deploy of physical transporters; each delegates to the operation.
 */
@Service
public class PhysicalTransporterService {

    /**
     * Field-injected by Spring, so an instance built with new outside the container has a null
     * operation and every method then fails with a NullPointerException.
     */
    @Autowired
    private ManagePhysicalTransporterOperation managePhysicalTransporterOperation;

    public EditTransporterResponse add(AddPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        return managePhysicalTransporterOperation.add(request);
    }

    /**
     * Unlike add and deploy, this declares TransporterServiceException rather than
     * PhysicalTransporterServiceException, so callers of update must catch a different type.
     */
    public EditTransporterResponse update(UpdatePhysicalTransporterRequest request) throws TransporterServiceException {
        return managePhysicalTransporterOperation.update(request);
    }

    public EditTransporterResponse deploy(DeployPhysicalTransporterRequest request) throws PhysicalTransporterServiceException {
        return managePhysicalTransporterOperation.deploy(request);
    }
}
