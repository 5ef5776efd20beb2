/*
 * Declares the remote calls on transporters: paged listings in short and full form, including
 * proxy ones, single reads, adding and updating from a TransporterHostDto, refresh, rollback and
 * removal, plus connection and certificate handling. connect and accept both send a
 * TransporterHostDto and return a PingTransporterResponseDto, so the client sees the transporter's
 * reply and certificate detail. reject, acceptCertificate and rejectCertificate act on a stored id
 * instead.
 */
package com.company.product.api.services.transporter;

import com.company.product.api.services.core.dto.CapabilitiesCheckResponseDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.transporter.dto.CheckTransporterPublicIpPortRequest;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.PackagesInformationDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.api.services.transporter.dto.TransporterHostShortDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the TransporterManagement action; TransporterFacade implements it.
 */
public interface TransporterManagement {

    ListResponse<TransporterHostShortDto> list(ListRequest request) throws TransporterManagementException;

    ListResponse<TransporterHostDto> getTransporters(ListRequest request) throws TransporterManagementException;

    ListResponse<TransporterHostDto> getProxyTransporters(ListRequest request) throws TransporterManagementException;

    TransporterHostDto get(Long id) throws TransporterManagementException;

    void updateLastViewed(Long id) throws TransporterManagementException;

    Long add(TransporterHostDto dto) throws TransporterManagementException;

    Long update(TransporterHostDto dto) throws TransporterManagementException;

    void rollback(Long id) throws TransporterManagementException;

    void refresh(Long id) throws TransporterManagementException;

    void refreshAll() throws TransporterManagementException;

    OperationCheckResponseDto canRemove(Long id) throws TransporterManagementException;

    /**
     * destroy is a nullable Boolean, so a caller may pass null as well as true or false; canRemove
     * returns a check result for the same id.
     */
    void remove(Long id, Boolean destroy) throws TransporterManagementException;

    PackagesInformationDto getPackagesInformation() throws TransporterManagementException;

    PingTransporterResponseDto connect(TransporterHostDto dto) throws TransporterManagementException;

    CapabilitiesCheckResponseDto checkCapabilitiesInUse(Long id) throws TransporterManagementException;

    /**
     * The port is passed as a Long here, while the transporter port in PingTransporterResponseDto
     * is an Integer.
     */
    boolean isExistActiveDirectConnectPort(Long port) throws TransporterManagementException;

    PingTransporterResponseDto accept(TransporterHostDto dto) throws TransporterManagementException;

    void reject(Long id) throws TransporterManagementException;

    void rejectCertificate(Long id) throws TransporterManagementException;

    void acceptCertificate(Long id) throws TransporterManagementException;

    /**
     * Returns the invalid public addresses as a paged ListResponse rather than as a yes or no
     * answer.
     */
    ListResponse<InvalidTransporterPublicIpDto> checkValidPublicIpPort(CheckTransporterPublicIpPortRequest request) throws TransporterManagementException;
}
