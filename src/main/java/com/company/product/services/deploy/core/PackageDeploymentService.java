/*
 * Declares the deployment operations on a remote host: install, detect, read or inject the service
 * key, clear the certificate, read the OS version and uninstall. Every operation signals
 * connection and remote failures through PackageDeploymentServiceException. The enums describe the
 * host and the package kind that a request targets.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.ClearCertificateRequest;
import com.company.product.services.deploy.core.call.ClearCertificateResponse;
import com.company.product.services.deploy.core.call.DeployPackageRequest;
import com.company.product.services.deploy.core.call.DeployPackageResponse;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyRequest;
import com.company.product.services.deploy.core.call.DetectOrInjectKeyResponse;
import com.company.product.services.deploy.core.call.DetectOsVersionRequest;
import com.company.product.services.deploy.core.call.DetectOsVersionResponse;
import com.company.product.services.deploy.core.call.SimpleDetectProductRequest;
import com.company.product.services.deploy.core.call.SimpleDetectProductResponse;
import com.company.product.services.deploy.core.call.UninstallPackageRequest;

/**
 * Installs, finds and removes the product's packages (transporters, the journal service) on
 * remote hosts, and reads or writes the key of an installed service.
 */
public interface PackageDeploymentService {

    /**
     * PackageDeploymentServiceImpl refuses any endpoint marked WINDOWS before it tries to connect.
     */
    enum OS {
        LINUX,
        WINDOWS
    }

    /**
     * PackageDeploymentServiceImpl refuses CIFS endpoints in the same way as Windows ones, and
     * deploys only over SSH.
     */
    enum ENDPOINT_TYPE {
        SSH,
        CIFS
    }

    enum TARGET {
        TRANSPORTER,
        PHYSICAL_TRANSPORTER,
        AWS_TRANSPORTER,
        JOURNAL_SERVICE
    }

    /**
     * A failed installer step is reported inside the response, while connection problems and
     * refused endpoints are thrown.
     */
    DeployPackageResponse deploy(DeployPackageRequest request) throws PackageDeploymentServiceException;

    SimpleDetectProductResponse detect(SimpleDetectProductRequest request) throws PackageDeploymentServiceException;

    /**
     * Depending on the request's flags, this reads the existing key file, reports that it is
     * missing, or writes a new one.
     */
    DetectOrInjectKeyResponse detectOrInjectKey(DetectOrInjectKeyRequest request) throws PackageDeploymentServiceException;

    ClearCertificateResponse clearCertificate(ClearCertificateRequest request) throws PackageDeploymentServiceException;

    DetectOsVersionResponse detectOsVersion(DetectOsVersionRequest request) throws PackageDeploymentServiceException;

    /**
     * Returns nothing: success means every uninstall step ran, and the first failure is thrown
     * with its exit code.
     */
    void uninstall(UninstallPackageRequest request) throws PackageDeploymentServiceException;
}
