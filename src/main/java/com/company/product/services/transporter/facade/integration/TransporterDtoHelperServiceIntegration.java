/*
 * Each implementation turns a TransporterHost entity into the TransporterHostDto its type needs;
 * toDto declares Exception, so every caller must handle any checked failure.
 */
package com.company.product.services.transporter.facade.integration;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Builds the transporter DTO the way the transporter's type needs; looked up by
 * TransporterHost.TYPE.
 */
public interface TransporterDtoHelperServiceIntegration {

    TransporterHostDto toDto(TransporterHost th) throws Exception;
}
