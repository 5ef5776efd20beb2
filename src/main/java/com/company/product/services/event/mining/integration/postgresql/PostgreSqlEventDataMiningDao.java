package com.company.product.services.event.mining.integration.postgresql;

import com.company.product.services.event.mining.integration.DefaultEventDataMiningDao;

import org.springframework.stereotype.Repository;

/**
 * PostgreSQL variant of the event DAO: the default HQL listing and dismissal serve it as they are.
 */
@Repository
public class PostgreSqlEventDataMiningDao extends DefaultEventDataMiningDao {
}
