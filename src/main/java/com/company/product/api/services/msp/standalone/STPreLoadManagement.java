/*
 * Declares the queries of this action: liveness, product name, time zones, system formats, OS and
 * database checks, license and usage info, and image bytes by path. Only the license, usage and
 * image calls declare MspManagementException, so only those force callers to handle a checked
 * failure.
 */
package com.company.product.api.services.msp.standalone;

import com.company.product.api.services.licensing.dto.RemoteTenantUsageDto;
import com.company.product.api.services.licensing.dto.ResourceUsageSummaryInfo;
import com.company.product.api.services.licensing.dto.SecondLicenseInfoDto;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.SystemFormatsInfoDto;

/**
 * Remoting API of the STPreLoadManagement action; STPreLoadFacade implements it.
 */
public interface STPreLoadManagement {

    void ping();

    String getFullProductName();

    /**
     * Returns the whole zone list as one String.
     */
    String getRawTimezoneList();

    String getDefaultTimezone();

    SystemFormatsInfoDto getSystemFormatsInfo();

    boolean isSupportCurrentOS();

    boolean isUseExternalDatabase();

    SecondLicenseInfoDto getSecondLicenseInfo() throws MspManagementException;

    ResourceUsageSummaryInfo getResourceUsageSummary(String tid);

    RemoteTenantUsageDto getUsageInfo() throws MspManagementException;

    /**
     * Returns the image as a byte array, read from the path the caller gives.
     */
    byte[] getImageByPath(String path) throws MspManagementException;
}
