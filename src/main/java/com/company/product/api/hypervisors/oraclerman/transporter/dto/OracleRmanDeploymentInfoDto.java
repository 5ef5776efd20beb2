/*
 * Deployment data naming the Oracle RMAN database, with Lombok-generated accessors and equality.
 */
package com.company.product.api.hypervisors.oraclerman.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class OracleRmanDeploymentInfoDto {

    private String oracleRmanDatabaseName;
}
