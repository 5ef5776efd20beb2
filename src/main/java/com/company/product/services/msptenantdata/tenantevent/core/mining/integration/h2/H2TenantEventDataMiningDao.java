/*
 * Registers the shared tenant event data mining DAO as an H2 repository bean without overrides.
 */
package com.company.product.services.msptenantdata.tenantevent.core.mining.integration.h2;

import com.company.product.services.msptenantdata.tenantevent.core.mining.TenantEventDataMiningDao;

import org.springframework.stereotype.Repository;

@Repository
public class H2TenantEventDataMiningDao extends TenantEventDataMiningDao {
}
