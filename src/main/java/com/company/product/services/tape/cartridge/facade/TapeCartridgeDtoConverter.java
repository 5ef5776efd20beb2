/*
 * Builds the API view of a tape cartridge from its model, adding backup counts, lock state, any
 * move in progress and the device or library container that holds it. toDto fills the DTO in a
 * fixed order: counts, plain fields, move details, device details, then the cartridge's own lock
 * flags. getLibraryContainerType maps a container's runtime class to the API enum and serves both
 * the move step and the placement step.
 */
package com.company.product.services.tape.cartridge.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.cartridge.dto.TapeCartridgeDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.TapeBackupServiceException;
import com.company.product.services.tape.backup.core.dao.TapeBackupDao;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TapeCartridgeDtoConverter {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private LockService lockService;

	@Autowired
	private OperationService operationService;

	@Autowired
	private TapeService tapeService;

	@Autowired
	private TapeBackupService tapeBackupService;

	@Autowired
	private DtoHelperService dtoHelperService;

	/**
	 * Expects a non-null cartridge, since its getters are called directly; each call makes several
	 * service lookups of its own.
	 */
	public TapeCartridgeDto toDto(final TapeCartridge cartridge) throws TapeBackupServiceException {

		final TapeCartridgeDto dto = new TapeCartridgeDto();

		TapeDevice tapeDevice = cartridge.getDevice();
		TapeLocation location = cartridge.getLocation();
		TapeMediaPool mediaPool = cartridge.getMediaPool();

		// The cartridge lock is read here but applied only at the end, after the device block, so
		// the cartridge's own lock flags are set whether or not a device is attached.
		LockedStatus lockedStatus = lockService.getLockedStatus(cartridge);

		// The backup-object count and the savepoint count both come from this one lookup.
		TapeBackupDao.ItemCountOnCartridge count = tapeBackupService.getItemCountOnCartridge(cartridge);

		dto.setNumberOfBackups(count.getBackupObjectCount());
		dto.setNumberOfSavePoints(count.getSavepointCount());

		// Used space is capacity minus free space, so a capacity of 1000 with 250 free gives 750.
		// A missing location or media pool yields id -1 and an empty name instead of null.
		dto.setUuid(cartridge.getUuid()).setVid(InventoryTypeService.toVid(cartridge)).setName(cartridge.getName())
				.setBarcode(cartridge.getBarcode()).setLabel(cartridge.getLabel()).setContents(DtoHelperService
						.convertTo(ApiConstants.TAPE_CARTRIDGE_CONTENTS.class, cartridge.getContents()))
				.setStatus(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATUS.class, cartridge.getStatus()))
				.setState(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATE.class, cartridge.getState()))
				.setStateInfo(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_STATE_INFO.class, cartridge.getStateInfo()))
				.setType(DtoHelperService.convertTo(ApiConstants.TAPE_CARTRIDGE_TYPE.class, cartridge.getType()))
				.setLocationId(location == null ? -1L : location.getId().longValue())
				.setLocationName(location == null ? "" : location.getName())
				.setMediaPoolId(mediaPool == null ? -1L : mediaPool.getId().longValue())
				.setMediaPoolName(mediaPool == null ? "" : mediaPool.getName())
				.setLastWritten(cartridge.getLastWritten()).setOverWritable(cartridge.getOverwritableAfter())
				.setProtectedDate(cartridge.getProtectedDate()).setRetiredDate(cartridge.getRetiredDate())
				.setMarkedAsFreeDate(cartridge.getMarkedAsFreeDate())
				.setMarkedAsCleaningDate(cartridge.getMarkedAsCleaningDate()).setReadOnly(cartridge.isReadOnlyCartridge()).setCapacity(cartridge.getCapacity())

				.setFreeSpace(cartridge.getFreeSpace()).setUsedSpace(cartridge.getCapacity() - cartridge.getFreeSpace());

		// Move endpoints are filled only while the status is MOVING and a unique operation keyed
		// by the cartridge's vid exists; otherwise the move fields stay unset.
		if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.MOVING) {

			Operation operation = operationService.getUnique(InventoryTypeService.toVid(cartridge));

			if (operation != null) {

				// The operation stores the source and target as vid properties, which the generic
				// resolver turns back into containers; both are cast to library containers to read
				// their index.
				TapeCartridgeContainer moveFrom = (TapeCartridgeContainer) InventoryUtils.get(gr,
						operation.getProperty("moveFromVid"));

				TapeCartridgeContainer moveTo = (TapeCartridgeContainer) InventoryUtils.get(gr,
						operation.getProperty("moveToVid"));

				// This throws for any container that is not a drive, normal slot or mail slot.
				dto.setMoveFromContainerType(getLibraryContainerType(moveFrom));

				dto.setMoveFromContainerIndex(((AbstractTapeLibraryCartridgeContainer) moveFrom).getIndex());

				dto.setMoveToContainerType(getLibraryContainerType(moveTo));

				dto.setMoveToContainerIndex(((AbstractTapeLibraryCartridgeContainer) moveTo).getIndex());

			}

		}

		// Device, placement and device-lock fields are filled only when the cartridge has a
		// device; otherwise they keep the DTO defaults.
		if (tapeDevice != null) {

			dto.setDeviceId(tapeDevice.getId());
			dto.setDeviceName(tapeDevice.getDeviceName());
			// The device's name is copied into both the user-designated name field and the custom
			// name field.
			dto.setUserDesignatedDeviceName(tapeDevice.getName());
			dto.setDeviceCustomName(tapeDevice.getName());
			// Defaults to a standalone drive and is overwritten below when the tape service
			// reports the device as a library.
			dto.setDeviceType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_STANDALONE_DRIVE);
			
			if (tapeService.isLibrary(tapeDevice)) {
				
				dto.setDeviceType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY);
				
				// A drive position takes precedence over a slot. The slot is checked only when no
				// library drive is set, and if neither is set the container fields stay unset.
				TapeLibraryDrive tapeLibraryDrive = cartridge.getLibraryDrive();

				if (tapeLibraryDrive != null) {

					dto.setContainerIndex(tapeLibraryDrive.getIndex());

					dto.setContainerType(getLibraryContainerType(tapeLibraryDrive));

				}

				else {

					TapeLibrarySlot tapeLibrarySlot = cartridge.getLibrarySlot();

					if (tapeLibrarySlot != null) {
						
						dto.setContainerIndex(tapeLibrarySlot.getIndex());
						
						dto.setContainerType(getLibraryContainerType(tapeLibrarySlot));
						
					}

				}

			}

			dto.setAttachedDevice(tapeDevice.getStateInfo().getAttached());

			// Device lock reasons are reported apart from the cartridge's own lock reasons, which
			// are set after this block.
			LockedStatus lockedDeviceStatus = lockService.getLockedStatus(tapeDevice);
			dto.setLockDeviceReasons(dtoHelperService.getLockReasons(lockedDeviceStatus));

		}

		dto.setLockedShared(lockedStatus.isShared()).setLockedExclusive(lockedStatus.isExclusive())
				.setLockReasons(dtoHelperService.getLockReasons(lockedStatus));

		return dto;

	}

	/**
	 * Chooses the result by runtime class through instanceof checks, so a null container also
	 * falls through to the exception; for example, a TapeLibraryMailSlot yields MAIL_SLOT.
	 */
	public ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE getLibraryContainerType(TapeCartridgeContainer container) {

		if (container instanceof TapeLibraryDrive) {
			return ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE.DRIVE;
		} else if (container instanceof TapeLibraryNormalSlot) {
			return ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE.NORMAL_SLOT;
		} else if (container instanceof TapeLibraryMailSlot) {
			return ApiConstants.TAPE_LIBRARY_CONTAINER_TYPE.MAIL_SLOT;
		} else {
			// Any other container type ends up here, and when reached from toDto the exception
			// aborts the whole conversion.
			throw new FeatureNotSupportedException("tape library container type not supported.");
		}

	}

}
