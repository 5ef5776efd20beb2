/*
 * Read-only value with Lombok getters, an all-field constructor and toString; the constructor
 * accepts null for any field.
 */
package com.company.product.services.rts.util;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The machine a recovery session works on: its inventory id (null for a machine reached by address
 * only), the name shown for it and its address.
 */
@Getter
@AllArgsConstructor
@ToString
public class TargetInfo {

    private final String vid;

    private final String name;

    private final String address;
}
