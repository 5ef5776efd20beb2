/*
 * Contract for setup state: the full configuration summary, the instance's version and OS, and two
 * calls that answer whether the backup and transporter services are configured. All four declare
 * ConfigurationInfoManagementException.
 */
package com.company.product.api.services.configuration;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;

/**
 * Remoting API of the ConfigurationInfoManagement action; ConfigurationInfoFacade implements it.
 */
public interface ConfigurationInfoManagement {

    ProductConfigurationResponseDto getProductConfiguration() throws ConfigurationInfoManagementException;

    ProductInstanceInfoDto getInstanceInfo() throws ConfigurationInfoManagementException;

    boolean isBackupConfigured() throws ConfigurationInfoManagementException;

    boolean isTransporterConfigured() throws ConfigurationInfoManagementException;
}
