/*
 * Describes one cartridge for list and detail views, gathering its identity, its content and state
 * enums, location and media pool, lifecycle dates, space figures, a pending move, the device and
 * container it sits in, and its locks. The location and media pool ids are primitives that default
 * to 0, while the device id is a nullable Long.
 */
package com.company.product.api.services.tape.cartridge.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A tape cartridge: its identity, state, space, dates, the device and slot it is in, and its locks.
 */
@Data
@Accessors(chain = true)
public class TapeCartridgeDto {

    private String uuid;

    private String vid;

    private String name;

    private String barcode;

    private String label;

    private ApiConstants.TAPE_CARTRIDGE_CONTENTS contents;

    private ApiConstants.TAPE_CARTRIDGE_STATUS status;

    private ApiConstants.TAPE_CARTRIDGE_STATE state;

    private ApiConstants.TAPE_CARTRIDGE_STATE_INFO stateInfo;

    private ApiConstants.TAPE_CARTRIDGE_TYPE type;

    private long locationId;

    private String locationName;

    private long mediaPoolId;

    private String mediaPoolName;

    private DateTime lastWritten;

    private DateTime overWritable;

    private DateTime protectedDate;

    private DateTime retiredDate;

    private DateTime markedAsFreeDate;

    private DateTime markedAsCleaningDate;

    private boolean readOnly;

    /**
     * The space figures are wrappers, so each can be null on its own, and nothing in this class
     * ties usedSpace plus freeSpace to capacity.
     */
    private Long capacity;

    private Long freeSpace;

    private Long usedSpace;

    private int numberOfBackups;

    private int numberOfSavePoints;

    /**
     * A move is described by a from pair and a to pair, each made of a container type and a
     * nullable index.
     */
    private ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE moveFromContainerType;

    private Integer moveFromContainerIndex;

    private ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE moveToContainerType;

    private Integer moveToContainerIndex;

    private Long deviceId;

    private String deviceName;

    private String userDesignatedDeviceName;

    private String deviceCustomName;

    private ApiConstants.TAPE_DEVICE_TYPE deviceType;

    private ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE containerType;

    private Integer containerIndex;

    private Boolean attachedDevice;

    /**
     * Device locks are kept apart from the cartridge's own lockReasons below.
     */
    private Collection<ApiConstants.LOCK_REASON> lockDeviceReasons;

    private boolean lockedShared;

    private boolean lockedExclusive;

    private Collection<ApiConstants.LOCK_REASON> lockReasons;
}
