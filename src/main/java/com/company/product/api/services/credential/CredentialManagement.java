/*
 * Contract for stored credentials: create or update from a DTO plus a key file, separate checks
 * for removing and for editing that return blocking items, removal by id, and paged listing. Each
 * call declares CredentialManagementException.
 */
package com.company.product.api.services.credential;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

import java.io.File;

/**
 * Remoting API of the CredentialManagement action; CredentialFacade implements it.
 */
public interface CredentialManagement {

    Long createOrUpdate(CredentialDto credentialDto, File privateKeyFile) throws CredentialManagementException;

    OperationCheckResponseDto canRemove(Long id) throws CredentialManagementException;

    OperationCheckResponseDto canEdit(Long id) throws CredentialManagementException;

    void remove(Long id) throws CredentialManagementException;

    ListResponse<CredentialDto> list(ListRequest request) throws CredentialManagementException;
}
