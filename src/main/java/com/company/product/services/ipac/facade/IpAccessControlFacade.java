/*
 * Exposes IP access-control entries as a remote API to list, create or update, remove, and check
 * for duplicate addresses. Every public method carries the same annotations: master tenant
 * allowed, PERMISSION_MANAGE_WHITELIST_IP required, and ALLOW_CALL_TO_MOTHERSHIP licensing set to
 * true. Listing and removal call GenericResolver directly, while create, update and the address
 * check go through IpAccessControlService. Entities are mapped to IpAccessControlDto before they
 * are returned, and failures inside the try blocks become IpAccessControlManagementException.
 */
package com.company.product.services.ipac.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.ipac.IpAccessControlManagement;
import com.company.product.api.services.ipac.IpAccessControlManagementException;
import com.company.product.api.services.ipac.dto.IpAccessControlDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.FilterUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.ipac.core.IpAccessControlService;
import com.company.product.services.ipac.core.call.CreateIpAccessControlRequest;
import com.company.product.services.ipac.core.call.UpdateIpAccessControlRequest;
import com.company.product.services.ipac.model.IpAccessControl;
import com.company.product.services.ipac.model.IpAccessControlFilter;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(IpAccessControlManagement.class)
public class IpAccessControlFacade implements IpAccessControlManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private IpAccessControlService ipAccessControlService;


    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_WHITELIST_IP"})
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public ListResponse<IpAccessControlDto> getIpAccessControlList(ListRequest request)
            throws IpAccessControlManagementException {
        try {
            // A null request, or one without a filter, falls back to sorting by IPADDRESS. A
            // supplied filter is used unchanged.
            DataFilter filter = request != null && request.getFilter() != null ? request.getFilter()
                    : DataFilter.createSortedBy(IpAccessControlFilter.IPADDRESS);
            // The generic DataFilter is converted into criteria resolved against the
            // IpAccessControlFilter constants.
            ListResult list = gr.getList(IpAccessControl.class, FilterUtils.<IpAccessControlFilter>convertCriteria(
                    IpAccessControlFilter.class, filter));
            List<IpAccessControlDto> dtoList = new ArrayList<IpAccessControlDto>(list.getList().size());
            for (Object item : list.getList()) {
                // The cast relies on the resolver returning IpAccessControl items for this entity
                // class.
                dtoList.add(toIpAccessControlDto((IpAccessControl) item));
            }
            // The count passed on is getTotalCount narrowed to int, not the number of DTOs built
            // here.
            return new ListResponse<>(dtoList, list.getTotalCount().intValue());
        } catch (Exception e) {
            throw new IpAccessControlManagementException(e);
        }
    }

    /**
     * Copies id, address, mask and description one to one.
     */
    private IpAccessControlDto toIpAccessControlDto(IpAccessControl th) {
        return new IpAccessControlDto()
                .setId(th.getId())
                .setIpAddress(th.getIpAddress())
                .setSubnetMask(th.getSubnetMask())
                .setDescription(th.getDescription());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_WHITELIST_IP"})
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public Long createOrUpdateIpAccessControl(IpAccessControlDto dto) throws IpAccessControlManagementException {
        try {
            try {
                // An id that fails isValidId selects creation, and a valid one selects update of
                // that id.
                boolean isNew = !ValidationUtils.isValidId(dto.getId());
                // UpdateIpAccessControlRequest extends the create request, so the setter chain
                // below fills either kind.
                CreateIpAccessControlRequest request = isNew ?
                        new CreateIpAccessControlRequest() :
                        new UpdateIpAccessControlRequest().setId(dto.getId());

                request.setIpAddress(dto.getIpAddress())
                        .setSubnetMask(dto.getSubnetMask())
                        .setDescription(dto.getDescription());

                IpAccessControl ipAccessControl;
                if (isNew) {
                    ipAccessControl = ipAccessControlService.createIpAccessControl(request);
                } else {
                    // The cast holds because, when isNew is false, the request was built as
                    // UpdateIpAccessControlRequest.
                    ipAccessControl = ipAccessControlService
                            .updateIpAccessControl((UpdateIpAccessControlRequest) request);
                }
                return ipAccessControl.getId();
            } catch (Throwable t) {
                // An exception already thrown by the service is wrapped again here, so its cause
                // is another IpAccessControlManagementException. The outer catch rethrows whatever
                // arrives unchanged.
                throw new IpAccessControlManagementException(t);
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_WHITELIST_IP"})
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public void removeIpAccessControl(Long id) throws IpAccessControlManagementException {
        // This check runs before the try, so an invalid id fails with whatever ValidationUtils
        // throws, not IpAccessControlManagementException.
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");
        try {
            IpAccessControl ipAccessControl = gr.get(IpAccessControl.class, id);
            gr.remove(ipAccessControl);
        } catch (Throwable t) {
            throw new IpAccessControlManagementException(t);
        }
    }


    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured({"PERMISSION_MANAGE_WHITELIST_IP"})
    @Licensed(property = LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, value = true)
    public boolean isIpAddressExist(String ipAddress, String oldIpAddress)
            throws IpAccessControlManagementException {
            try {
                // Exceptions from the service are wrapped a second time by the catch below.
                return ipAccessControlService.isIpAddressExist(ipAddress, oldIpAddress);
            } catch (Throwable t) {
                throw new IpAccessControlManagementException(t);
            }
    }
}
