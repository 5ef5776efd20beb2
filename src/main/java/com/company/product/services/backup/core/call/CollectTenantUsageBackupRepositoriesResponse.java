/*
 * Lombok @Data value holding two final BigInteger totals, set only through the generated
 * constructor.
 */
package com.company.product.services.backup.core.call;

import java.math.BigInteger;

import lombok.Data;

@Data
public class CollectTenantUsageBackupRepositoriesResponse {


    private final BigInteger allocatedBackupStorage;

    private final BigInteger usedBackupStorage;

}
