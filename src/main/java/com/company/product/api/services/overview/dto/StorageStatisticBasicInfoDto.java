/*
 * BigInteger holds byte totals beyond the range of long. Each field is null until set, so callers
 * must check before doing arithmetic.
 */
package com.company.product.api.services.overview.dto;

import java.math.BigInteger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Storage of the repositories, in bytes.
 */
@Data
@Accessors(chain = true)
public class StorageStatisticBasicInfoDto {

    private BigInteger allocated;

    private BigInteger consumed;

    private BigInteger freeSpace;

    private BigInteger size;
}
