/*
 * A checked exception carrying the measured and the required free bytes, which @Getter exposes.
 * Both appear in the message: 100 and 500 give "Not enough free space to start: 100 bytes free,
 * 500 bytes required".
 */
package com.company.product.bootstrap.exceptions;

import lombok.Getter;

/**
 * Thrown at startup when the working directory's disk has less usable space than the product
 * needs to start.
 */
@Getter
public class NotEnoughStartupFreeSpaceException extends Exception {

    private final long freeSpace;
    private final long requiredFreeSpace;

    public NotEnoughStartupFreeSpaceException(long freeSpace, long requiredFreeSpace) {
        super("Not enough free space to start: " + freeSpace + " bytes free, " + requiredFreeSpace + " bytes required");
        this.freeSpace = freeSpace;
        this.requiredFreeSpace = requiredFreeSpace;
    }
}
