/*
 * Registers an H2 repository bean that adds nothing and uses every query of
 * TenantAgendaDataMiningDao as inherited.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.mining.integration.h2;

import com.company.product.services.msptenantdata.tenantagenda.core.mining.TenantAgendaDataMiningDao;

import org.springframework.stereotype.Repository;

@Repository
public class H2TenantAgendaDataMiningDao extends TenantAgendaDataMiningDao {
}
