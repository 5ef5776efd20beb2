/*
 * Holds constants shared by the tape services: the device kinds and the barcode marks that
 * identify cleaning cartridges. Both barcode lists are wrapped unmodifiable, so adding a new mark
 * means editing the list here, not changing it at runtime.
 */
package com.company.product.services.tape;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the tape services.
 */
public final class TapeConstants {

    /**
     * The kinds of tape device; the names match TapeDevice.TYPE and the inventory type names, so
     * the integrations of a kind are found by either.
     */
    public enum DEVICE_TYPE {
        TAPE_STANDALONE_DRIVE,
        TAPE_LIBRARY
    }

    /**
     * A barcode that starts with one of these marks a cleaning cartridge (LTO cleaning cartridges
     * carry "CLN").
     */
    public static final List<String> CLEANING_CARTRIDGE_BARCODE_PREFIX = Collections.unmodifiableList(Arrays.asList("CLN"));

    /**
     * A barcode that ends with one of these marks a cleaning cartridge (the LTO media code of a
     * universal cleaning cartridge, "CU").
     */
    public static final List<String> CLEANING_CARTRIDGE_BARCODE_SUFFIX = Collections.unmodifiableList(Arrays.asList("CU"));

    /**
     * The private constructor keeps this final holder class from being instantiated.
     */
    private TapeConstants() {
    }
}
