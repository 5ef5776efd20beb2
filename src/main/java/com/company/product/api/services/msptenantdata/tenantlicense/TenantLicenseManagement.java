/*
 * Declares collecting a tenant's license data and listing tenant licenses as a page. Both calls
 * declare TenantLicenseManagementException.
 */
package com.company.product.api.services.msptenantdata.tenantlicense;

import com.company.product.api.services.msptenantdata.tenantlicense.call.CollectTenantLicenseDataResponse;
import com.company.product.api.services.msptenantdata.tenantlicense.call.TenantLicenseListRequest;
import com.company.product.api.services.msptenantdata.tenantlicense.dto.TenantLicenseBasicInfoDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the TenantLicenseManagement action; TenantLicenseFacade implements it.
 */
public interface TenantLicenseManagement {

    CollectTenantLicenseDataResponse collectTenantLicenseData() throws TenantLicenseManagementException;

    /**
     * Returns a ListResponse of TenantLicenseBasicInfoDto rows shaped by the request's DataFilter.
     */
    ListResponse<TenantLicenseBasicInfoDto> getListTenantLicense(TenantLicenseListRequest request) throws TenantLicenseManagementException;
}
