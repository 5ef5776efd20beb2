/*
 * Adds four BigInteger storage figures to the inherited counts: total and used, each for the
 * tenant and as allocated. Because of callSuper, equality and toString also include the inherited
 * count fields.
 */
package com.company.product.api.services.msptenantdata.tenantstatistic.call;

import java.math.BigInteger;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Statistics of the repositories of a tenant, with their storage.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class RepositoryStatisticsInfo extends ItemStatisticsInfo {

    private BigInteger totalStorage;

    private BigInteger usedStorage;

    private BigInteger allocatedTotalStorage;

    private BigInteger allocatedUsedStorage;
}
