package com.company.product.services.inventory.mining.integration.h2;

import com.company.product.services.inventory.mining.InventoryMiningDao;

import org.springframework.stereotype.Repository;

/**
 * The embedded H2 database's variant, registered under DATABASE_TYPE.INTERNAL; H2 takes the SQL of
 * InventoryMiningDao as it is.
 */
@Repository
public class H2InventoryMiningDao extends InventoryMiningDao {

}
