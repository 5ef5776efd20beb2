package com.company.product.api.services.job.management.dto;

/**
 * The mapping of a component of an item that a failover step recovers.
 */
public class SiteRecoveryFailoverActionDetailsObjectComponentMappingDto
        extends ComponentMappingDto<SiteRecoveryFailoverActionDetailsObjectComponentMappingDto> {
}
