/*
 * Declares the remote calls that read the server's current and intermediate SSL certificates and
 * install a new one from uploaded files with a private key password. canInstallNewCertificate
 * returns an OperationCheckResponseDto for the install. Install progress is read as an
 * InstallStateDto and cleared with a dismiss call, and a separate queue state and queue
 * certificate type follow the same read and dismiss pattern.
 */
package com.company.product.api.services.sslcertificate;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import java.io.File;

/**
 * Remoting API of the SSLCertificateManagement action; SSLCertificateFacade implements it.
 */
public interface SSLCertificateManagement {

    SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException;

    SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException;

    void installNewCertificate(String privateKeyPassword, File[] files, String queueCertificateType) throws SSLCertificateManagementException;

    OperationCheckResponseDto canInstallNewCertificate() throws SSLCertificateManagementException;

    void dismissState() throws SSLCertificateManagementException;

    /**
     * Unlike most calls here, this one, updateQueueCertificateType and getInstallQueueState
     * declare no checked exception.
     */
    InstallStateDto getInstallState();

    void updateQueueCertificateType();

    InstallStateDto getInstallQueueState();

    void dismissQueueState() throws SSLCertificateManagementException;

    String getQueueCertificateType() throws SSLCertificateManagementException;
}
