/*
 * Holds a database node's savepoint array; Lombok equals compares it element by element with
 * Arrays.deepEquals.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OracleRmanExtendedNodeInfo {

    private OracleRmanDatabaseSavepointNodeDto[] savepoints;
}
