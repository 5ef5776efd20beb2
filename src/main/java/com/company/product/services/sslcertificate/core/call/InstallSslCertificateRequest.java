/*
 * Immutable carrier for the uploaded key, certificate and intermediate certificate files and the
 * key password, passed on as an AsyncSupportedRequest. The files are stored as given: nothing here
 * checks that they exist, opens them or reads them.
 */
package com.company.product.services.sslcertificate.core.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

/**
 * The uploaded files of a certificate to install: the private key (with its password, if any),
 * the certificate and an optional intermediate certificate.
 */
public class InstallSslCertificateRequest extends AsyncSupportedRequest {

    private final File privateKeyFile;
    private final String privateKeyPassword;
    private final File certificateFile;
    private final File intermediateCertificateFile;

    public InstallSslCertificateRequest(File privateKeyFile, @N String privateKeyPassword, File certificateFile,
                                        @N File intermediateCertificateFile) {
        this.privateKeyFile = privateKeyFile;
        this.privateKeyPassword = privateKeyPassword;
        this.certificateFile = certificateFile;
        this.intermediateCertificateFile = intermediateCertificateFile;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public File getCertificateFile() {
        return certificateFile;
    }

    public File getIntermediateCertificateFile() {
        return intermediateCertificateFile;
    }

    /**
     * Names the files only; the key password is never printed.
     */
    @Override
    public String toString() {
        // File.toString gives each file's path, so the output shows paths only; a missing
        // intermediate file prints as null.
        return "InstallSslCertificateRequest{privateKeyFile=" + privateKeyFile + ", certificateFile=" + certificateFile
                + ", intermediateCertificateFile=" + intermediateCertificateFile + '}';
    }
}
