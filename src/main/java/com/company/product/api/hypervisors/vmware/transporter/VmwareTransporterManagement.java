/*
 * Declares the remote calls for VMware transporters. Deploy, add and update each take a
 * TransporterHostDto and return a Long id. An info package can be fetched as a File by id, and a
 * best location can be detected.
 */
package com.company.product.api.hypervisors.vmware.transporter;

import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareTransporterLocationDetectionResponseDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.io.File;

/**
 * Remoting API of the VmwareTransporterManagement action; VmwareTransporterFacade implements it.
 */
public interface VmwareTransporterManagement {

    Long deploy(TransporterHostDto dto) throws VmwareTransporterManagementException;

    Long add(TransporterHostDto dto) throws VmwareTransporterManagementException;

    Long update(TransporterHostDto dto) throws VmwareTransporterManagementException;

    File downloadInfoPackage(Long id) throws VmwareTransporterManagementException;

    VmwareTransporterLocationDetectionResponseDto detectBestTransporterLocation() throws VmwareTransporterManagementException;
}
