/*
 * Lombok gives it chained accessors, equals, hashCode and toString over id, plus the no-arg
 * constructor that lets a row be created empty and then filled through setId.
 */
package com.company.product.services.tape.cartridge.mining.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A row of the tape cartridge list query: the id of a matching cartridge.
 */
@Setter
@Getter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class TapeCartridgeResultTransformer {
    private Long id;
}
