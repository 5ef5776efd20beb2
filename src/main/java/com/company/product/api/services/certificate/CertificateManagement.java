/*
 * Contract for stored certificates: create or update from a DTO plus a file, generate one and get
 * a String back, check before removal, remove by id, and list pages. Every call declares
 * CertificateManagementException.
 */
package com.company.product.api.services.certificate;

import com.company.product.api.services.certificate.dto.CertificateDto;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;

/**
 * Remoting API of the CertificateManagement action; CertificateFacade implements it.
 */
public interface CertificateManagement {

    Long createOrUpdate(CertificateDto certificateDto, File certificateFile) throws CertificateManagementException;

    String generate(CertificateDto certificateDto) throws CertificateManagementException;

    /**
     * Returns blocking items rather than a boolean, so a caller can show what stands in the way.
     */
    OperationCheckResponseDto canRemove(Long id) throws CertificateManagementException;

    void remove(Long id) throws CertificateManagementException;

    ListResponse<CertificateDto> list(ListRequest request) throws CertificateManagementException;
}
