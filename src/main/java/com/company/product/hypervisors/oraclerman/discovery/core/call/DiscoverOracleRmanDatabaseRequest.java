/*
 * Carries one Oracle RMAN database as the input of a discovery call; Lombok generates the
 * constructor that sets it and its getter.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The database to discover.
 */
@Getter
@AllArgsConstructor
public class DiscoverOracleRmanDatabaseRequest {

    private final OracleRmanDatabase oracleRmanDatabase;
}
