/*
 * Declares two product usage calls, one returning an EncodedProductUsageBundleDto of contents and
 * key and one returning nothing. Both declare ProductUsageManagementException.
 */
package com.company.product.api.services.productusage;

import com.company.product.api.services.productusage.dto.EncodedProductUsageBundleDto;

/**
 * Remoting API of the ProductUsageManagement action; ProductUsageFacade implements it.
 */
public interface ProductUsageManagement {

    void markSendProductUsageBundleCompleted() throws ProductUsageManagementException;

    EncodedProductUsageBundleDto createEncodedProductUsageBundle() throws ProductUsageManagementException;
}
