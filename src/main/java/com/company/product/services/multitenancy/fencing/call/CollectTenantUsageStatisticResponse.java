/*
 * Holds a tenant's allocated and used backup storage as BigInteger values; Lombok supplies the
 * getters, the chaining setters that return this, and both constructors.
 */
package com.company.product.services.multitenancy.fencing.call;

import java.math.BigInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class CollectTenantUsageStatisticResponse {

    private BigInteger allocatedBackupStorage;
    private BigInteger usedBackupStorage;
}
