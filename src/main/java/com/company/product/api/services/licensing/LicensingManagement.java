/*
 * Declares the licensing operations: feature checks, state snapshot, EULA agreement, resource
 * usage, license info, license installation, trial modes and a report. Every call except canDo can
 * throw LicensingManagementException.
 */
package com.company.product.api.services.licensing;

import com.company.product.api.services.licensing.dto.LicenseInfoDto;
import com.company.product.api.services.licensing.dto.LicensedResourceUsageDto;
import com.company.product.api.services.licensing.dto.LicensingStateDto;

import java.io.File;

/**
 * Remoting API of the LicensingManagement action; LicensingFacade implements it.
 */
public interface LicensingManagement {

    /**
     * The only method that declares no exception; defaultValue is what the caller offers when no
     * answer is found.
     */
    boolean canDo(String property, boolean defaultValue);

    LicensingStateDto getStateSnapshot() throws LicensingManagementException;

    void agreeToEula() throws LicensingManagementException;

    /**
     * excludedJobId names a job to leave out of the count.
     */
    LicensedResourceUsageDto getResourceUsageInfo(Long excludedJobId) throws LicensingManagementException;

    LicenseInfoDto getLicenseInfo() throws LicensingManagementException;

    void updateLastViewed() throws LicensingManagementException;

    /**
     * async tells the implementation whether to finish installing before it returns.
     */
    void installLicense(File file, boolean async) throws LicensingManagementException;

    void tryFullFunctionality() throws LicensingManagementException;

    void tryAllFeatures() throws LicensingManagementException;

    boolean isTryAllFeaturesActivated() throws LicensingManagementException;

    String getExpertLicensingReport() throws LicensingManagementException;
}
