/*
 * Carries, besides message and cause, where a timeout happened, so the reason shown can name host,
 * port and proxy. Only the six-argument constructor fills these fields. With the other
 * constructors the host and proxy stay null, the port stays 0 and proxyError stays false.
 * SshUtils.isTimeoutException matches it.
 */
package com.company.product.services.deploy.ssh.exception;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

/**
 * The host did not answer in time. It tells which host and port were not reached and, for a host
 * reached through a proxy transporter, the proxy and whether the proxy itself did not answer.
 */
public class TimeoutException extends GenericServiceException {

    private String host;
    private int port;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;
    private boolean proxyError;

    public TimeoutException() {
        super();
    }

    public TimeoutException(String message) {
        super(message);
    }

    public TimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public TimeoutException(Throwable cause) {
        super(cause);
    }

    public TimeoutException(String message, Throwable cause, String host, int port,
                            @N TransporterHostProxyInfoDto transporterHostProxyInfoDto, boolean proxyError) {
        super(message, cause);
        this.host = host;
        this.port = port;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
        this.proxyError = proxyError;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }

    /**
     * Whether it was the proxy transporter that did not answer, rather than the host behind it.
     */
    public boolean isProxyError() {
        return proxyError;
    }
}
