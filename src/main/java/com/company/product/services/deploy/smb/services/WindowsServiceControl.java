package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;

/**
 * Controls the services of a Windows host remotely: asks their status, creates, starts and
 * deletes them.
 */
public interface WindowsServiceControl {

    QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws SmbDeploymentServiceException;

    void createService(CreateServiceRequest request) throws SmbDeploymentServiceException;

    void startService(StartServiceRequest request) throws SmbDeploymentServiceException;

    void deleteService(DeleteServiceRequest request) throws SmbDeploymentServiceException;
}
