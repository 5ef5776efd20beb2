package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;

import org.slf4j.Logger;

/**
 * Remote control of Windows services, which goes over the service control manager's RPC
 * interface on SMB. The build holds no client for it, so every call fails with an exception
 * that says so.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    private final Logger logger;

    public WindowsServiceControlImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
    }

    private SmbDeploymentServiceException unavailable(String what, String service, String host) {
        logger.warn("Cannot {} the service {} on {}: no remote service control client is available", what, service, host); //no_translate
        return new SmbDeploymentServiceException("No remote service control client is available to " + what + " " //no_translate
                + service + " on " + host); //no_translate
    }

    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws SmbDeploymentServiceException {
        throw unavailable("query", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
    }

    @Override
    public void createService(CreateServiceRequest request) throws SmbDeploymentServiceException {
        throw unavailable("create", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
    }

    @Override
    public void startService(StartServiceRequest request) throws SmbDeploymentServiceException {
        throw unavailable("start", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
    }

    @Override
    public void deleteService(DeleteServiceRequest request) throws SmbDeploymentServiceException {
        throw unavailable("delete", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
    }
}
