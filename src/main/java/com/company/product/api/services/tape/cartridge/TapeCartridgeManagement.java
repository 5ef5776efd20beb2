/*
 * Declares the remote calls on tape cartridges: a filtered listing and single reads, info updates,
 * scans, moves between drives and slots, marks such as protect, retire, free and cleaning, erase
 * and removal, rename, drive cleaning and a report file. Bulk calls take varargs Long ids, so one
 * call can name one cartridge, several, or none at all. canRemove and canErase return an
 * OperationCheckResponseDto for the same ids that remove and erase take.
 */
package com.company.product.api.services.tape.cartridge;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeRequest;
import com.company.product.api.services.tape.cartridge.call.ListTapeCartridgeResponse;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeUpdateDto;

import java.io.File;

/**
 * Remoting API of the TapeCartridgeManagement action; TapeCartridgeFacade implements it.
 */
public interface TapeCartridgeManagement {

    ListTapeCartridgeResponse getCartridges(ListTapeCartridgeRequest listRequest) throws TapeCartridgeManagementException;

    /**
     * Takes a primitive long, while the other calls here take Long ids.
     */
    TapeCartridgeDto getCartridge(long tapeCartridgeId) throws TapeCartridgeManagementException;

    void updateLastViewed(Long id) throws TapeCartridgeManagementException;

    void updateInfo(TapeCartridgeUpdateDto updateDto) throws TapeCartridgeManagementException;

    void scan(Long... ids) throws TapeCartridgeManagementException;

    void scanAllCartridgesUnknownBackupsIn() throws TapeCartridgeManagementException;

    void load(Long id, Integer driveIndex) throws TapeCartridgeManagementException;

    /**
     * The target slot is a primitive int paired with its slot type, whereas load names its drive
     * by a nullable Integer index.
     */
    void unload(Long id, int toSlotIndex, ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException;

    void changeSlot(Long id, int toSlotIndex, ApiConstants.TAPE_SLOT_TYPE toSlotType) throws TapeCartridgeManagementException;

    /**
     * One flag either sets or clears protection for all the given ids; markAsCleaningTape follows
     * the same pattern.
     */
    void protect(boolean isProtect, Long... ids) throws TapeCartridgeManagementException;

    void retire(Long... ids) throws TapeCartridgeManagementException;

    void markAsFree(Long... ids) throws TapeCartridgeManagementException;

    void markAsCleaningTape(boolean isCleaningTape, Long... ids) throws TapeCartridgeManagementException;

    void erase(ApiConstants.TAPE_ERASE_TYPE type, Long... ids) throws TapeCartridgeManagementException;

    OperationCheckResponseDto canRemove(Long... ids) throws TapeCartridgeManagementException;

    OperationCheckResponseDto canErase(Long... ids) throws TapeCartridgeManagementException;

    void remove(Long... ids) throws TapeCartridgeManagementException;

    void rename(Long id, String newName) throws TapeCartridgeManagementException;

    void cleanDrive(Long id, Integer toDriveIndex) throws TapeCartridgeManagementException;

    File createTapeReport(Integer clientTimeOffsetToUtc, Long... ids) throws TapeCartridgeManagementException;
}
