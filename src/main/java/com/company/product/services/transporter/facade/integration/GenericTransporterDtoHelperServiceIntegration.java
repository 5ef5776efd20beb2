package com.company.product.services.transporter.facade.integration;

import org.springframework.stereotype.Service;

/**
 * The DTO of the transporters that no hypervisor deploys: generic, universal and VM agent
 * transporters. The common building is all they need.
 */
@Service("genericTransporterDtoHelperServiceIntegration")
public class GenericTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {
}
