/*
 * Each method returns the operation's EditTransporterResponse unchanged and lets its exceptions
 * through; the service holds no state beyond the injected operation.
 */
package com.company.product.services.transporter.core.universal;

import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.DeployUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.call.UpdateUniversalTransporterRequest;
import com.company.product.services.transporter.core.universal.operation.ManageUniversalTransporterOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Thin facade: add, update and deploy of universal transporters only delegate to the operation.
 */
@Service
public class UniversalTransporterService {

    @Autowired
    private ManageUniversalTransporterOperation manageUniversalTransporterOperation;

    /**
     * Exceptions thrown by the operation's add reach the caller as they are.
     */
    public EditTransporterResponse add(AddUniversalTransporterRequest request) throws UniversalTransporterServiceException {
        return manageUniversalTransporterOperation.add(request);
    }

    /**
     * Declares TransporterServiceException rather than the UniversalTransporterServiceException of
     * add and deploy, so callers of update catch a different type.
     */
    public EditTransporterResponse update(UpdateUniversalTransporterRequest request) throws TransporterServiceException {
        return manageUniversalTransporterOperation.update(request);
    }

    public EditTransporterResponse deploy(DeployUniversalTransporterRequest request) throws UniversalTransporterServiceException {
        return manageUniversalTransporterOperation.deploy(request);
    }
}
