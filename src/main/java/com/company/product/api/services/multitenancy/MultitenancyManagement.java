/*
 * Declares the calls for managing tenants: listing and reading them, editing under an exclusive
 * lock, validating and saving, enabling, disabling, removing and rolling back, managing labels,
 * and the exchange with remote standalone instances. Every call reports failure by throwing
 * MultitenancyManagementException. validateTenantInfo and save take the same
 * SaveTenantInfoRequest. Both that request and the ValidateTenantInfoDto result carry a
 * tenantDraftId, which ties a check to the save that follows it.
 */
package com.company.product.api.services.multitenancy;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.multitenancy.call.GetTenantsRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantInfoRequest;
import com.company.product.api.services.multitenancy.call.SaveTenantLabelsRequest;
import com.company.product.api.services.multitenancy.call.TenantConfiguredResponse;
import com.company.product.api.services.multitenancy.call.ValidateTenantInfoDto;
import com.company.product.api.services.multitenancy.dto.AssignedInventoriesFromOthersDto;
import com.company.product.api.services.multitenancy.dto.LabelDto;
import com.company.product.api.services.multitenancy.dto.TenantDto;
import com.company.product.api.services.multitenancy.dto.TenantInfoDto;
import com.company.product.api.services.multitenancy.dto.TenantShortDto;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.ui.api.filter.ListResponse;

import java.util.List;
import java.util.Set;

/**
 * Remoting API of the MultitenancyManagement action; MultitenancyFacade implements it.
 */
public interface MultitenancyManagement {

    /**
     * Returns only the id, uuid and name of each tenant, while getTenants returns the full
     * TenantDto for the same request type.
     */
    ListResponse<TenantShortDto> getTenantsShort(GetTenantsRequest request) throws MultitenancyManagementException;

    /**
     * Reads a tenant with everything assigned to it. The lock uuid passed in ties the read to an
     * exclusive edit lock, and TenantInfoDto carries that uuid back.
     */
    TenantInfoDto getTenantForEdit(Long id, String lockUuid) throws MultitenancyManagementException;

    /**
     * Takes the lock uuid and tenant id and returns a String, while dropExclusiveLock needs only
     * the uuid to release the lock.
     */
    String refreshExclusiveLock(String uuid, Long id) throws MultitenancyManagementException;

    void dropExclusiveLock(String uuid) throws MultitenancyManagementException;

    String getTenantUuid(Long id) throws MultitenancyManagementException;

    /**
     * Returns, as two separate lists, the leaf and container vids that other tenants have
     * assigned.
     */
    AssignedInventoriesFromOthersDto getAssignedInventories(Long id) throws MultitenancyManagementException;

    List<Long> getOtherTenantAssignedRepositoryIds(Long id) throws MultitenancyManagementException;

    Set<String> getAssignedInventoryInUsed(Long id) throws MultitenancyManagementException;

    /**
     * Checks a save request without saving it. The result lists every item and user that would
     * fail, and its hasError reports whether any of those lists is non-empty.
     */
    ValidateTenantInfoDto validateTenantInfo(SaveTenantInfoRequest request) throws MultitenancyManagementException;

    /**
     * Creates or updates a tenant from the same request type that validateTenantInfo checks, and
     * returns the tenant id as a Long.
     */
    Long save(SaveTenantInfoRequest request) throws MultitenancyManagementException;

    ListResponse<TenantDto> getTenants(GetTenantsRequest request) throws MultitenancyManagementException;

    TenantDto getShortTenantInfo(Long id) throws MultitenancyManagementException;

    List<LabelDto> getTenantLabels(String searchString) throws MultitenancyManagementException;

    /**
     * Returns every label wrapped in a ListResponse, whereas getTenantLabels narrows the labels by
     * a search string and returns a plain List.
     */
    ListResponse<LabelDto> getALlTenantLabels() throws MultitenancyManagementException;

    boolean isTenantConfigured(Long id) throws MultitenancyManagementException;

    /**
     * Returns more than isTenantConfigured: along with the configured flag, it also tells whether
     * the tenant is remote.
     */
    TenantConfiguredResponse getTenantConfigured(Long id) throws MultitenancyManagementException;

    /**
     * Answers whether a tenant may be removed, as an OperationCheckResponseDto, without removing
     * anything.
     */
    OperationCheckResponseDto canRemove(Long id) throws MultitenancyManagementException;

    /**
     * destroyData is passed through unchanged. removeTenants takes that flag first because its ids
     * are varargs, and Java requires varargs to come last.
     */
    void remove(Long id, boolean destroyData) throws MultitenancyManagementException;

    void removeTenants(boolean destroyData, Long... ids) throws MultitenancyManagementException;

    void enable(Long id) throws MultitenancyManagementException;

    /**
     * Varargs batch form of enable; disableTenants and removeTenants follow the same pattern, and
     * calling it with no ids passes an empty array.
     */
    void enableTenants(Long... ids) throws MultitenancyManagementException;

    void disable(Long id) throws MultitenancyManagementException;

    void disableTenants(Long... ids) throws MultitenancyManagementException;

    void rollback(Long id) throws MultitenancyManagementException;

    Long saveTenantLabel(LabelDto dto) throws MultitenancyManagementException;

    void saveTenantLabels(SaveTenantLabelsRequest request) throws MultitenancyManagementException;

    void removeTenantLabel(Long id) throws MultitenancyManagementException;

    void askRemoveRemoteTenant(AskRemoveRemoteTenant request) throws MultitenancyManagementException;

    /**
     * checkRemoteAuthorization, connectAndGetCertificate and getMspInfo all take the same
     * credentials request. The first two share a response type whose certificate field holds an
     * SSLCertificateDto, while getMspInfo answers with MSP details and raw certificate bytes.
     */
    CheckRemoteTenantAuthorizationResponseDto checkRemoteAuthorization(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    CheckRemoteTenantAuthorizationResponseDto connectAndGetCertificate(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;

    GetMspInfoResponse getMspInfo(CheckRemoteTenantAuthorizationRequest request) throws MultitenancyManagementException;
}
