/*
 * Groups enums for tape devices, cartridges, slots and failures as nested types of a class with no
 * members of its own. Because conversion goes by name, renaming a constant breaks its match on the
 * product side.
 */
package com.company.product.api.plugin.features.tape;

/**
 * Constants of the plugin tape feature. The enums that mirror product tape constants keep
 * their names, since the two sides are converted into each other by name.
 */
public class TapeConstants {

    /**
     * The two device kinds match the two services that TapeService hands out: one for a standalone
     * drive and one for a library.
     */
    public enum DEVICE_TYPE {TAPE_STANDALONE_DRIVE, TAPE_LIBRARY}

    public enum TAPE_CARTRIDGE_COMPRESSION {DISABLED, HARDWARE_BASED, SOFTWARE_BASED_FAST, SOFTWARE_BASED_MEDIUM, SOFTWARE_BASED_BEST}

    public enum TAPE_CARTRIDGE_ERASE_TYPE {QUICK, FULL}

    public enum TAPE_CARTRIDGE_ACCESS_TYPE {RW, WORM, READ_ONLY, CLEANING}

    /**
     * What a cartridge holds: nothing, data of another program, backups, or data not read yet.
     */
    public enum TAPE_CARTRIDGE_CONTENT {EMPTY, ALIEN, SUPPORTED, UNKNOWN}

    /**
     * How full a cartridge that holds backups is.
     */
    public enum TAPE_CARTRIDGE_SUPPORTED_STATE {EMPTY, NOT_EMPTY, FULL}

    /**
     * A mail slot is the library slot through which cartridges are passed in and out, as opposed
     * to a normal storage slot.
     */
    public enum TAPE_SLOT_TYPE {NORMAL_SLOT, MAIL_SLOT}

    public enum TAPE_SLOT_CONTENT {EMPTY, CARTRIDGE}

    /**
     * Why a tape call failed.
     */
    public enum REASON {
        /**
         * TapeException leaves its reason null unless setReason is called, so callers must handle
         * a null reason besides these constants.
         */
        GENERIC_ERROR,
        INTERNAL_ERROR,
        INCORRECT_ARGUMENT,
        ACCESS_DENIED,
        TRANSPORTER_UNAVAILABLE,
        TAPE_DEVICE_CONFIG_CHANGED,
        TAPE_DEVICE_NOT_OPENED,
        TAPE_DEVICE_IO_ERROR,
        TAPE_BAD_MEDIA_CHANGER,
        TAPE_MEDIA_DEVICE_BUSY,
        TAPE_DRIVE_BUSY,
        TAPE_DRIVE_EMPTY,
        TAPE_DRIVE_FULL,
        TAPE_MOVE_CHECK,
        MEDIA_SLOT_EMPTY,
        MEDIA_SLOT_FULL,
        UNABLE_TO_REWIND,
        DEVICE_REQUIRES_CLEANING
    }
}
