/*
 * Holds four storage figures as BigInteger, each starting at zero rather than null, so reading an
 * unset figure gives zero; setters chain.
 */
package com.company.product.services.backup.repository.dto;

import java.math.BigInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StorageStatisticDto {
    private BigInteger freeSpace = BigInteger.valueOf(0);

    private BigInteger consumed = BigInteger.valueOf(0);

    private BigInteger allocated = BigInteger.valueOf(0);

    private BigInteger capacity = BigInteger.valueOf(0);
}
