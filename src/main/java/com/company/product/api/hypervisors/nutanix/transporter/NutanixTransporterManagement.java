/*
 * Declares the remote calls for Nutanix transporters. Three calls deploy, add or change one from a
 * TransporterHostDto and each return a Long. Another downloads an info package as a File by id,
 * and the last asks for the best place to deploy. All of them fail only with
 * NutanixTransporterManagementException.
 */
package com.company.product.api.hypervisors.nutanix.transporter;

import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixTransporterLocationDetectionResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.io.File;

/**
 * Remoting API of the NutanixTransporterManagement action; NutanixTransporterFacade implements it.
 */
public interface NutanixTransporterManagement {

    Long deploy(TransporterHostDto dto) throws NutanixTransporterManagementException;

    Long add(TransporterHostDto dto) throws NutanixTransporterManagementException;

    Long update(TransporterHostDto dto) throws NutanixTransporterManagementException;

    File downloadInfoPackage(Long id) throws NutanixTransporterManagementException;

    NutanixTransporterLocationDetectionResponseDto detectBestTransporterLocation() throws NutanixTransporterManagementException;
}
