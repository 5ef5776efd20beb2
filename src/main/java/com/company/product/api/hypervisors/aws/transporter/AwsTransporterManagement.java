/*
 * Declares the AWS transporter calls: deploy one, add an existing host with its private key file,
 * update, deploy default transporters for regions, and download an info package by id.
 */
package com.company.product.api.hypervisors.aws.transporter;

import com.company.product.api.hypervisors.aws.transporter.dto.AwsDefaultTransporterDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.io.File;

/**
 * Remoting API of the AwsTransporterManagement action; AwsTransporterFacade implements it.
 */
public interface AwsTransporterManagement {

    Long deploy(TransporterHostDto dto) throws AwsTransporterManagementException;

    Long add(TransporterHostDto dto, File privateKeyFile) throws AwsTransporterManagementException;

    Long update(TransporterHostDto dto) throws AwsTransporterManagementException;

    /**
     * Takes varargs, so it accepts zero, one or many per-region entries, or a ready-made array.
     */
    void deployDefaultTransporters(AwsDefaultTransporterDeploymentInfoDto... transporterDeploymentInfoDtos) throws AwsTransporterManagementException;

    File downloadInfoPackage(Long id) throws AwsTransporterManagementException;
}
