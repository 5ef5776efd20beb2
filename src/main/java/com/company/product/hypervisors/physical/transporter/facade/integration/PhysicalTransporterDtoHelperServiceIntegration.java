package com.company.product.hypervisors.physical.transporter.facade.integration;

import com.company.product.services.transporter.facade.integration.AbstractTransporterDtoHelperServiceIntegration;

import org.springframework.stereotype.Service;

/**
 * The DTO of transporters deployed on physical machines: the common building already adds the
 * machine the transporter runs on, from its physical deployment info.
 */
@Service
public class PhysicalTransporterDtoHelperServiceIntegration extends AbstractTransporterDtoHelperServiceIntegration {
}
