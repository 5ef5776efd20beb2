/*
 * Declares the calls that list, save, remove and check access entries held as IpAccessControlDto.
 * Every call reports failure only through the checked IpAccessControlManagementException.
 */
package com.company.product.api.services.ipac;

import com.company.product.api.services.ipac.dto.IpAccessControlDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the IpAccessControlManagement action; IpAccessControlFacade implements it.
 */
public interface IpAccessControlManagement {

    ListResponse<IpAccessControlDto> getIpAccessControlList(ListRequest request) throws IpAccessControlManagementException;

    /**
     * Returns a boxed Long rather than a primitive, so a caller that unboxes it must allow for
     * null.
     */
    Long createOrUpdateIpAccessControl(IpAccessControlDto dto) throws IpAccessControlManagementException;

    void removeIpAccessControl(Long id) throws IpAccessControlManagementException;

    boolean isIpAddressExist(String ipAddress, String oldIpAddress) throws IpAccessControlManagementException;
}
