/*
 * Exposes two usage-bundle operations as remoting API methods. Both require
 * PERMISSION_SEND_USAGE_BUNDLE, both are allowed for the master tenant, and both delegate to
 * ProductUsageService. Failures are converted into ProductUsageManagementException for the caller.
 * The encoded-bundle method maps the service response onto a DTO carrying only the bundle contents
 * and the key.
 */
package com.company.product.services.productusage.facade;

import com.company.product.api.services.productusage.ProductUsageManagement;
import com.company.product.api.services.productusage.ProductUsageManagementException;
import com.company.product.api.services.productusage.dto.EncodedProductUsageBundleDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.productusage.core.ProductUsageService;
import com.company.product.services.productusage.core.call.CreateEncodedProductUsageBundleResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ProductUsageManagement.class)
public class ProductUsageFacade implements ProductUsageManagement {

    @Autowired
    ProductUsageService productUsageService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_SEND_USAGE_BUNDLE")
    public void markSendProductUsageBundleCompleted() throws ProductUsageManagementException {
        try {
            productUsageService.markSendProductUsageBundleCompleted();
        } catch (Exception e) {
            // Only Exception is caught here, so an Error passes through unwrapped; the method
            // below catches Throwable instead.
            throw new ProductUsageManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_SEND_USAGE_BUNDLE")
    public EncodedProductUsageBundleDto createEncodedProductUsageBundle() throws ProductUsageManagementException {
        try {
            CreateEncodedProductUsageBundleResponse productUsageBundleResponse = productUsageService.createEncodedProductUsageBundle();
            // A null service response is passed to the remote caller as null, not as an empty DTO.
            if (productUsageBundleResponse == null) {
                return null;
            }
            // The new DTO gets only the contents and the key, set through chained setters that
            // return the DTO.
            return new EncodedProductUsageBundleDto()
                .setBundleFileContents(productUsageBundleResponse.getBundleFileContents())
                .setKey(productUsageBundleResponse.getKey());
        } catch (Throwable t) {
            throw new ProductUsageManagementException(t);
        }
    }
}
