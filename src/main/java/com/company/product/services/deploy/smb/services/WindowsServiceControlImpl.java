package com.company.product.services.deploy.smb.services;

import com.company.product.services.deploy.smb.call.request.CreateServiceRequest;
import com.company.product.services.deploy.smb.call.request.DeleteServiceRequest;
import com.company.product.services.deploy.smb.call.request.QueryServiceStatusRequest;
import com.company.product.services.deploy.smb.call.request.StartServiceRequest;
import com.company.product.services.deploy.smb.call.response.QueryServiceStatusResponse;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.session.SmbSession;
import com.rapid7.client.dcerpc.RPCException;
import com.rapid7.client.dcerpc.io.PacketInput;
import com.rapid7.client.dcerpc.io.PacketOutput;
import com.rapid7.client.dcerpc.io.ndr.Alignment;
import com.rapid7.client.dcerpc.messages.EmptyResponse;
import com.rapid7.client.dcerpc.messages.RequestCall;
import com.rapid7.client.dcerpc.messages.RequestResponse;
import com.rapid7.client.dcerpc.mserref.SystemErrorCode;
import com.rapid7.client.dcerpc.msvcctl.ServiceControlManagerService;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.ServiceManagerHandle;
import com.rapid7.client.dcerpc.msvcctl.dto.enums.ServiceStatusType;
import com.rapid7.client.dcerpc.objects.WChar;
import com.rapid7.client.dcerpc.transport.RPCTransport;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Remote control of the services of a Windows host, over the service control manager's RPC
 * interface (svcctl) on an SMB session. Services run as LocalSystem unless the request names
 * another account; an account that needs a password is not supported.
 */
public class WindowsServiceControlImpl implements WindowsServiceControl {

    /**
     * How long a stopping service is waited for before it is deleted, in milliseconds.
     */
    private static final long STOP_WAIT = 30000L;
    private static final long STOP_POLL = 1000L;

    private final Logger logger;
    private final Logger dumpLogger;

    public WindowsServiceControlImpl(Logger logger, Logger dumpLogger) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
    }

    /**
     * A service that does not exist is neither installed nor running.
     */
    @Override
    public QueryServiceStatusResponse queryServiceStatus(QueryServiceStatusRequest request) throws SmbDeploymentServiceException {
        try (ServiceManager manager = ServiceManager.open(request.getHostInfo(), SmbSession.DEFAULT_TIMEOUT)) {
            ServiceHandle service = manager.openService(request.getServiceName());
            if (service == null) {
                return new QueryServiceStatusResponse(false, false);
            }
            try {
                ServiceStatusType state = manager.scm.queryService(service).getCurrentState();
                dumpLogger.debug("Service {} on {} is {}", request.getServiceName(), request.getHostInfo().getHost(), state); //no_translate
                return new QueryServiceStatusResponse(true, state == ServiceStatusType.SERVICE_RUNNING);
            } finally {
                manager.close(service);
            }
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot query the service " + request.getServiceName() + " on " + request.getHostInfo().getHost(), t); //no_translate
        }
    }

    @Override
    public void createService(CreateServiceRequest request) throws SmbDeploymentServiceException {
        if (request.getPassword() != null) {
            throw new SmbDeploymentServiceException("Services that log on with a password are not supported: " //no_translate
                    + request.getServiceName());
        }
        try (ServiceManager manager = ServiceManager.open(request.getHostInfo(), request.getTimeout())) {
            logger.info("Creating the service {} on {}: {}", request.getServiceName(), request.getHostInfo().getHost(), //no_translate
                    request.getBinaryPath());
            RCreateServiceWRequest create = new RCreateServiceWRequest(manager.handle.getBytes(), request.getServiceName(),
                    request.getDisplayName(), toStartType(request.getStartType()), request.getBinaryPath(), request.getUsername());
            RCreateServiceWResponse response = manager.transport.call(create);
            if (response.getReturnValue() != 0) {
                throw new RPCException("RCreateServiceW", response.getReturnValue()); //no_translate
            }
            manager.close(new ServiceHandle(response.getServiceHandle()));
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot create the service " + request.getServiceName() + " on " + request.getHostInfo().getHost(), t); //no_translate
        }
    }

    /**
     * A service that already runs is left running.
     */
    @Override
    public void startService(StartServiceRequest request) throws SmbDeploymentServiceException {
        try (ServiceManager manager = ServiceManager.open(request.getHostInfo(), SmbSession.DEFAULT_TIMEOUT)) {
            ServiceHandle service = manager.openService(request.getServiceName());
            if (service == null) {
                throw new SmbDeploymentServiceException("No service " + request.getServiceName() + " on " + request.getHostInfo().getHost()); //no_translate
            }
            try {
                logger.info("Starting the service {} on {}", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
                manager.scm.startService(service);
            } catch (RPCException e) {
                if (e.getErrorCode() != SystemErrorCode.ERROR_SERVICE_ALREADY_RUNNING) {
                    throw e;
                }
            } finally {
                manager.close(service);
            }
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot start the service " + request.getServiceName() + " on " + request.getHostInfo().getHost(), t); //no_translate
        }
    }

    /**
     * Deletes the service, stopping it first when asked; a service that does not exist is left
     * alone.
     */
    @Override
    public void deleteService(DeleteServiceRequest request) throws SmbDeploymentServiceException {
        try (ServiceManager manager = ServiceManager.open(request.getHostInfo(), SmbSession.DEFAULT_TIMEOUT)) {
            ServiceHandle service = manager.openService(request.getServiceName());
            if (service == null) {
                return;
            }
            try {
                if (request.isStopFirst()) {
                    stop(manager, service, request);
                }
                logger.info("Deleting the service {} on {}", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
                RequestResponse response = manager.transport.call(new RDeleteServiceRequest(service.getBytes()));
                if (response.getReturnValue() != 0
                        && response.getReturnValue() != SystemErrorCode.ERROR_SERVICE_MARKED_FOR_DELETE.getValue()) {
                    throw new RPCException("RDeleteService", response.getReturnValue()); //no_translate
                }
            } finally {
                manager.close(service);
            }
        } catch (Throwable t) {
            throw SmbSession.wrap("Cannot delete the service " + request.getServiceName() + " on " + request.getHostInfo().getHost(), t); //no_translate
        }
    }

    private void stop(ServiceManager manager, ServiceHandle service, DeleteServiceRequest request) throws IOException, InterruptedException {
        ServiceStatusType state = manager.scm.queryService(service).getCurrentState();
        if (state == ServiceStatusType.SERVICE_STOPPED) {
            return;
        }
        logger.info("Stopping the service {} on {}", request.getServiceName(), request.getHostInfo().getHost()); //no_translate
        try {
            manager.scm.stopService(service);
        } catch (RPCException e) {
            if (e.getErrorCode() != SystemErrorCode.ERROR_SERVICE_NOT_ACTIVE) {
                throw e;
            }
        }
        long deadline = System.currentTimeMillis() + STOP_WAIT;
        while (manager.scm.queryService(service).getCurrentState() != ServiceStatusType.SERVICE_STOPPED
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(STOP_POLL);
        }
    }

    private static int toStartType(CreateServiceRequest.START_TYPE startType) {
        if (startType == null) {
            return SERVICE_DEMAND_START;
        }
        switch (startType) {
            case AUTO:
                return SERVICE_AUTO_START;
            case DISABLED:
                return SERVICE_DISABLED;
            default:
                return SERVICE_DEMAND_START;
        }
    }

    private static final int SERVICE_AUTO_START = 0x2;
    private static final int SERVICE_DEMAND_START = 0x3;
    private static final int SERVICE_DISABLED = 0x4;

    /**
     * The service control manager of a host, open on an SMB session until closed.
     */
    private static final class ServiceManager implements AutoCloseable {

        private final SmbSession session;
        private final RPCTransport transport;
        private final ServiceControlManagerService scm;
        private final ServiceManagerHandle handle;

        private ServiceManager(SmbSession session, RPCTransport transport, ServiceControlManagerService scm, ServiceManagerHandle handle) {
            this.session = session;
            this.transport = transport;
            this.scm = scm;
            this.handle = handle;
        }

        static ServiceManager open(HostInfo hostInfo, int timeoutMillis) throws SmbDeploymentServiceException {
            SmbSession session = SmbSession.open(hostInfo, timeoutMillis);
            try {
                RPCTransport transport = SMBTransportFactories.SVCCTL.getTransport(session.getSession());
                ServiceControlManagerService scm = new ServiceControlManagerService(transport);
                return new ServiceManager(session, transport, scm, scm.openServiceManagerHandle());
            } catch (Throwable t) {
                session.close();
                throw SmbSession.wrap("Cannot open the service control manager of " + hostInfo.getHost(), t); //no_translate
            }
        }

        /**
         * The service of this name; null when there is none.
         */
        ServiceHandle openService(String serviceName) throws IOException {
            try {
                return scm.openServiceHandle(handle, serviceName);
            } catch (RPCException e) {
                if (e.getErrorCode() == SystemErrorCode.ERROR_SERVICE_DOES_NOT_EXIST) {
                    return null;
                }
                throw e;
            }
        }

        void close(ServiceHandle service) {
            try {
                scm.closeServiceHandle(service);
            } catch (IOException ignored) {
                // the handle goes with the session
            }
        }

        @Override
        public void close() {
            try {
                scm.closeServiceManagerHandle(handle);
            } catch (IOException ignored) {
                // the handle goes with the session
            } finally {
                session.close();
            }
        }
    }

    /**
     * RCreateServiceW (MS-SCMR opnum 12): a service of its own process, with normal error control,
     * all access for the caller and no load order group, tag or dependencies.
     */
    static final class RCreateServiceWRequest extends RequestCall<RCreateServiceWResponse> {

        private static final short OP_NUM = 12;
        private static final int SERVICE_ALL_ACCESS = 0x000F01FF;
        private static final int SERVICE_WIN32_OWN_PROCESS = 0x00000010;
        private static final int SERVICE_ERROR_NORMAL = 0x00000001;

        private final byte[] hSCManager;
        private final WChar.NullTerminated serviceName;
        private final WChar.NullTerminated displayName;
        private final int startType;
        private final WChar.NullTerminated binaryPathName;
        private final WChar.NullTerminated serviceStartName;

        RCreateServiceWRequest(byte[] hSCManager, String serviceName, String displayName, int startType, String binaryPathName,
                               String serviceStartName) {
            super(OP_NUM);
            this.hSCManager = hSCManager;
            this.serviceName = WChar.NullTerminated.of(serviceName);
            this.displayName = displayName == null ? null : WChar.NullTerminated.of(displayName);
            this.startType = startType;
            this.binaryPathName = WChar.NullTerminated.of(binaryPathName);
            this.serviceStartName = serviceStartName == null ? null : WChar.NullTerminated.of(serviceStartName);
        }

        @Override
        public RCreateServiceWResponse getResponseObject() {
            return new RCreateServiceWResponse();
        }

        @Override
        public void marshal(PacketOutput out) throws IOException {
            out.write(hSCManager);
            out.writeMarshallable(serviceName);
            out.align(Alignment.FOUR);
            if (out.writeReferentID(displayName)) {
                out.writeMarshallable(displayName);
                out.align(Alignment.FOUR);
            }
            out.writeInt(SERVICE_ALL_ACCESS);
            out.writeInt(SERVICE_WIN32_OWN_PROCESS);
            out.writeInt(startType);
            out.writeInt(SERVICE_ERROR_NORMAL);
            out.writeMarshallable(binaryPathName);
            out.align(Alignment.FOUR);
            // lpLoadOrderGroup, lpdwTagId and lpDependencies with its size
            out.writeNull();
            out.writeNull();
            out.writeNull();
            out.writeInt(0);
            if (out.writeReferentID(serviceStartName)) {
                out.writeMarshallable(serviceStartName);
                out.align(Alignment.FOUR);
            }
            // lpPassword with its size
            out.writeNull();
            out.writeInt(0);
        }
    }

    static final class RCreateServiceWResponse extends RequestResponse {

        private byte[] serviceHandle;

        byte[] getServiceHandle() {
            return serviceHandle;
        }

        @Override
        public void unmarshalResponse(PacketInput in) throws IOException {
            // lpdwTagId, then the handle of the new service
            if (in.readReferentID() != 0) {
                in.readInt();
            }
            serviceHandle = new byte[20];
            in.readRawBytes(serviceHandle);
        }
    }

    /**
     * RDeleteService (MS-SCMR opnum 2): marks the service for deletion.
     */
    static final class RDeleteServiceRequest extends RequestCall<EmptyResponse> {

        private static final short OP_NUM = 2;

        private final byte[] hService;

        RDeleteServiceRequest(byte[] hService) {
            super(OP_NUM);
            this.hService = hService;
        }

        @Override
        public EmptyResponse getResponseObject() {
            return new EmptyResponse();
        }

        @Override
        public void marshal(PacketOutput out) throws IOException {
            out.write(hService);
        }
    }
}
