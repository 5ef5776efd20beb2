package com.company.product.services.tape.cartridge.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeRequest;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeResponse;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.TapeServiceException;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reconciles cartridge records with what a library or drive reports: barcode and uuid duplication
 * checks, relinking cartridges to slots and drives, and syncing header data read from the tape.
 */
@Service
public class TapeCartridgeDiscoverService extends AbstractTapeDeviceService
{
	@Autowired
	private TapeLibraryService tapeLibraryService;

	@Autowired
	private TapeLibraryOperationService tapeLibraryOperationService;

	@Autowired
	private TapeService tapeService;

	@Autowired
	private TapeBackupService tapeBackupService;

	/**
	 * Check occupied barcodes in drive/slots for duplication
	 * 
	 * @param library
	 * @param response
	 * @throws TapeCartridgeDuplicatedException
	 * @throws TapeLibraryServiceException
	 * @throws TapeServiceException
	 */
	@Transactional(readOnly = false)
	public void checkDuplicatedBarcode(TapeLibrary library, GetLibraryInfoResponse response) throws TapeCartridgeDuplicatedException, TapeLibraryServiceException, TapeServiceException
	{
		// check duplicated barcode in all "inserted" barcodes
		// Use map of barcode/physical index for store previous occupied slot
		Map<String, Integer> mapDriveBarcode = new HashMap<>();
		Map<String, Integer> mapSlotNormalBarcode = new HashMap<>();
		Map<String, Integer> mapSlotMailBarcode = new HashMap<>();

		// The order of the three passes matters. Drives are compared only among themselves, normal
		// slots also against drives, and mail slots against normal slots and then drives. The
		// first duplicate found ends the whole check.
		Map<Integer, String> mapOccupiedDrives = response.getOccupiedDrives();
		Map<Integer, String> mapOccupiedNormalSlots = response.getOccupiedNormalSlots();
		Map<Integer, String> mapOccupiedMailSlots = response.getOccupiedMailSlots();

		// CHECK drive by drive
		for (Integer physicalIndex : mapOccupiedDrives.keySet()) {
			String barcode = mapOccupiedDrives.get(physicalIndex);

			TapeCartridgeContainer firstContainer = tapeLibraryService.getDriveByIndex(library, physicalIndex);
			// The lookup across other devices runs before the barcode is recorded, so a barcode
			// also held elsewhere is reported against that device before any comparison within
			// this library.
			if (!mapDriveBarcode.containsKey(barcode)) {
				// NOT duplication, add barcode
				// search duplication in online cartridges in another device, check if exclude this the library
				checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);

				mapDriveBarcode.put(barcode, physicalIndex);
			} else {
				// duplication detected! throw an exception
				TapeCartridgeContainer secondContainer = tapeLibraryService.getDriveByIndex(library, mapDriveBarcode.get(barcode));
				throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
			}
		}

		// CHECK slot with normal type by slot
		for (Integer physicalIndex : mapOccupiedNormalSlots.keySet()) {
			String barcode = mapOccupiedNormalSlots.get(physicalIndex);

			TapeCartridgeContainer firstContainer = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT);
			if (!mapSlotNormalBarcode.containsKey(barcode)) {
				// NOT duplication, add barcode
				// search duplication in online cartridges in another device, check if exclude this the library
				checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);

				mapSlotNormalBarcode.put(barcode, physicalIndex);

				if (mapDriveBarcode.containsKey(barcode)) {
					// duplication detected in drive! throw an exception
					TapeCartridgeContainer secondContainer = tapeLibraryService.getDriveByIndex(library, mapDriveBarcode.get(barcode));
					throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
				}
			} else {
				// duplication detected! throw an exception
				TapeCartridgeContainer secondContainer = tapeLibraryService.getSlotByIndex(library, mapSlotNormalBarcode.get(barcode), TapeLibrarySlot.TYPE.NORMAL_SLOT);
				throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
			}
		}

		// CHECK slot with mail type by slot
		for (Integer physicalIndex : mapOccupiedMailSlots.keySet()) {
			String barcode = mapOccupiedMailSlots.get(physicalIndex);

			TapeCartridgeContainer firstContainer = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.MAIL_SLOT);
			if (!mapSlotMailBarcode.containsKey(barcode)) {
				// NOT duplication, add barcode
				// search duplication in online cartridges in another device, check if exclude this the library
				checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, barcode, library);

				mapSlotMailBarcode.put(barcode, physicalIndex);

				// Normal slots are compared before drives, so a barcode present in all three
				// groups names the normal slot as the second container.
				if (mapSlotNormalBarcode.containsKey(barcode)) {
					// duplication detected in slot with normal type! throw an exception
					TapeCartridgeContainer secondContainer = tapeLibraryService.getSlotByIndex(library, mapSlotNormalBarcode.get(barcode), TapeLibrarySlot.TYPE.NORMAL_SLOT);
					throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
				}

				if (mapDriveBarcode.containsKey(barcode)) {
					// duplication detected in drive! throw an exception
					TapeCartridgeContainer secondContainer = tapeLibraryService.getDriveByIndex(library, mapDriveBarcode.get(barcode));
					throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
				}
			} else {
				// duplication detected! throw an exception
				TapeCartridgeContainer secondContainer = tapeLibraryService.getSlotByIndex(library, mapSlotMailBarcode.get(barcode), TapeLibrarySlot.TYPE.MAIL_SLOT);
				throw createDuplicatedException(TapeCartridgeDuplicatedException.TYPE.BARCODE, firstContainer, secondContainer);
			}
		}
	}

	/**
	 * Search online cartridge by item checked in some other device
	 * 
	 * @param type
	 * @param firstContainer
	 * @param checkedItem
	 * @param excludeDevice
	 * @throws TapeCartridgeDuplicatedException
	 * @throws TapeServiceException
	 */
	@Transactional(readOnly = false)
	public void checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE type, TapeCartridgeContainer firstContainer, String checkedItem, TapeDevice excludeDevice) throws TapeCartridgeDuplicatedException, TapeServiceException
	{
		// For UUID lookups excludeDevice plays no part; only the barcode lookup can leave a device
		// out.
		List<TapeCartridge> duplicatedCartridges;
		if (TapeCartridgeDuplicatedException.TYPE.UUID == type) {
			duplicatedCartridges = tapeCartridgeService.getOnlineCartridgesByUuid(checkedItem);
		} else {
			// search duplication in online cartridges in another device, check if exclude this the device
			duplicatedCartridges = tapeCartridgeService.getOnlineCartridgesByBarcode(checkedItem, excludeDevice);
		}
		// A single online match is taken to be the cartridge itself. Only with two or more matches
		// is the first one found outside firstContainer reported. A null result counts as no
		// match.
		if (duplicatedCartridges != null && duplicatedCartridges.size() > 1) {
			for (TapeCartridge duplicatedCartridge : duplicatedCartridges) {
				TapeCartridgeContainer secondContainer = tapeService.getCartridgeCurrentLocation(duplicatedCartridge);

				// firstContainer is dereferenced here, so it must not be null when duplicates
				// exist.
				if (!firstContainer.equals(secondContainer)) { // ignore place for second cartridge
					alerter.l7info("services.tape.cartridge.duplicated.identify", type, checkedItem, StringUtils.toString(firstContainer), StringUtils.toString(secondContainer));
					throw createDuplicatedException(type, firstContainer, secondContainer);
				}
			}
		}
	}

	/**
	 * Create exception about the same cartridge identifier in two containers
	 * 
	 * @param type
	 * @param firstContainer
	 * @param secondContainer
	 */
	private TapeCartridgeDuplicatedException createDuplicatedException(TapeCartridgeDuplicatedException.TYPE type, TapeCartridgeContainer firstContainer, TapeCartridgeContainer secondContainer)
	{
		// The message always comes from the same key; type and both containers travel in the
		// exception itself.
		return new TapeCartridgeDuplicatedException(Lang.get("services.tape.reason.duplicated.cartridge.identify"), type, firstContainer, secondContainer);
	}

	/**
	 * Discover drives with inserted cartridges and dedicated slots
	 * 
	 * @param request
	 * @return
	 * @throws TapeLibraryServiceException
	 */
	@Transactional(readOnly = false)
	public DiscoverCartridgesByBarcodeResponse discoverCartridgesByBarcodes(DiscoverCartridgesByBarcodeRequest request) throws TapeLibraryServiceException
	{
		// Any failure, checked or unchecked, leaves this method as a TapeLibraryServiceException
		// with the original as its cause.
		try {
			TapeLibrary library = gr.reattach(request.getLibrary());
			// For a library without a location this stays null.
			TapeLocation onlineLocation = (library.getLocation() == null) ? null : gr.reattach(library.getLocation());

			Map<Integer, String> mapOccupiedDrives = request.getPhysicalLibraryInfo().getOccupiedDrives();
			Map<Integer, String> mapOccupiedNormalSlots = request.getPhysicalLibraryInfo().getOccupiedNormalSlots();
			Map<Integer, String> mapOccupiedMailSlots = request.getPhysicalLibraryInfo().getOccupiedMailSlots();

			// copy keys with sort
			Set<Integer> occupiedDrives = new TreeSet<>(mapOccupiedDrives.keySet());
			Set<Integer> occupiedNormalSlots = new TreeSet<>(mapOccupiedNormalSlots.keySet());
			Set<Integer> occupiedMailSlots = new TreeSet<>(mapOccupiedMailSlots.keySet());

			// Containers are visited in ascending physical index, so both response lists follow
			// that order. Busy containers add no entry, so list positions need not match indexes.
			List<TapeCartridge> needDiscoveredDriveList = new ArrayList<>();
			List<TapeCartridge> needDiscoveredSlotList = new ArrayList<>();

			// delete all links
			List<TapeLibraryDrive> drives = library.getDrives();
			// Every drive and slot of the library is unlinked first, whether or not it is reported
			// occupied, so containers now reported empty lose their old cartridge link.
			for (TapeLibraryDrive drive : drives) {
				LockContainer lockDrive = null;
				try {
					lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, request.getLockOwner(), request.getLockReason());
					if (lockDrive.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));
						continue;
					}
				} finally {
					// This finally releases the lock before the link below is cleared, so in this
					// pass the lock only decides whether the container is busy. Busy containers
					// keep their old link.
					lockService.unlock(lockDrive);
				}

				// delete link
				drive.setInsertedCartridge(null);
				// The cleared link is flushed before the discovery passes below relink cartridges.
				gr.saveAndFlush(drive);
			}

			List<TapeLibrarySlot> slots = library.getSlots();
			for (TapeLibrarySlot slot : slots) {
				LockContainer lockSlot = null;
				try {
					lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
					if (lockSlot.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
						continue;
					}
				} finally {
					lockService.unlock(lockSlot);
				}

				// delete link
				slot.setInsertedCartridge(null);
				gr.saveAndFlush(slot);
			}

			// scroll drives/slots to discover
			for (Integer physicalIndex : occupiedDrives) {
				TapeLibraryDrive drive = tapeLibraryService.getDriveByIndex(library, physicalIndex, request.isUseDesiredValues());
				if (drive == null) {
					// skip not exists drive
					continue;
				}
				LockContainer lockDrive = null;
				try {
					// Unlike in the unlink pass, the lock is held for the whole discovery of this
					// container and released in finally afterwards.
					lockDrive = tapeLibraryOperationService.lockExclusiveContainer(drive, request.getLockOwner(), request.getLockReason());
					if (lockDrive.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, drive), "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive));
						continue;
					}

					// detect cartridge or alien tape by barcode
					String barcode = mapOccupiedDrives.get(physicalIndex);
					// The barcode may be null, in which case a cartridge without a barcode is
					// created.
					TapeCartridge cartridge = discoverCartridge(drive, barcode, onlineLocation);

					needDiscoveredDriveList.add(cartridge);
				} finally {
					lockService.unlock(lockDrive);
				}
			}
			// Normal and mail slots both feed needDiscoveredSlotList, normal slots first.
			for (Integer physicalIndex : occupiedNormalSlots) {
				TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT, request.isUseDesiredValues());

				LockContainer lockSlot = null;
				try {
					lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
					if (lockSlot.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
						continue;
					}

					// detect cartridge or alien tape by barcode
					String barcode = mapOccupiedNormalSlots.get(physicalIndex);
					TapeCartridge cartridge = discoverCartridge(slot, barcode, onlineLocation);

					needDiscoveredSlotList.add(cartridge);
				} finally {
					lockService.unlock(lockSlot);
				}
			}
			for (Integer physicalIndex : occupiedMailSlots) {
				TapeLibrarySlot slot = tapeLibraryService.getSlotByIndex(library, physicalIndex, TapeLibrarySlot.TYPE.MAIL_SLOT, request.isUseDesiredValues());

				LockContainer lockSlot = null;
				try {
					lockSlot = tapeLibraryOperationService.lockExclusiveContainer(slot, request.getLockOwner(), request.getLockReason());
					if (lockSlot.notGranted()) {
						alerter.l7info(Options.prefixedBy(library, slot), "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot));
						continue;
					}

					// detect cartridge or alien tape by barcode
					String barcode = mapOccupiedMailSlots.get(physicalIndex);
					TapeCartridge cartridge = discoverCartridge(slot, barcode, onlineLocation);

					needDiscoveredSlotList.add(cartridge);
				} finally {
					lockService.unlock(lockSlot);
				}
			}
			return new DiscoverCartridgesByBarcodeResponse(needDiscoveredDriveList, needDiscoveredSlotList);
		} catch (Throwable t) {
			throw new TapeLibraryServiceException(t);
		}
	}

	/**
	 * Discover cartridge by barcode inserted into container
	 * 
	 * @param container
	 * @param barcode
	 * @param onlineLocation
	 * @return
	 * @throws TapeCartridgeServiceException
	 */
	private TapeCartridge discoverCartridge(TapeLibraryCartridgeContainer container, String barcode, TapeLocation onlineLocation) throws TapeCartridgeServiceException, TapeLibraryServiceException
	{
		TapeCartridge cartridge;
		container = gr.reattach(container);

		if (barcode != null) { // cartridge barcode detected
			// The barcode is trimmed before lookup and logging; a barcode of blanks becomes an
			// empty string and is looked up as such.
			barcode = barcode.trim();

			// TODO: change search by barcode with uuid of cartridge
			cartridge = tapeCartridgeService.getByBarcode(barcode);

			if (cartridge != null) {
				// cartridge exists by barcode in inventory and offline, but we know that cartridge online in this container
				// erase this cartridge link from others slot and drive (because may be moved to another place in case same wrong barcode)
				tapeCartridgeService.ejectCartridgeOutContainer(cartridge);

				// Reattached again because the eject above changes this cartridge.
				cartridge = gr.reattach(cartridge);

				// previousContainerVid is set to the container the cartridge is being placed into
				// now.
				cartridge.setDevice(container.getLibrary()).setUpdated(new DateTime()).setPreviousContainerVid(InventoryTypeService.toVid(container));

				// An existing location wins; only a cartridge without one takes the library's,
				// which may itself be null.
				if (cartridge.getLocation() == null) {
					cartridge.setLocation(onlineLocation);
				}

				// keep CLEANING status, otherwise set ONLINE
				if (cartridge.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING) {
					cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
				}

				if (container instanceof TapeLibrarySlot) {
					cartridge.setLibrarySlot((TapeLibrarySlot) container);
				} else if (container instanceof TapeLibraryDrive) {
					cartridge.setLibraryDrive((TapeLibraryDrive) container);
				} else {
					// Only slots and drives can hold a cartridge; any other container type fails,
					// and the caller wraps the exception.
					throw new FeatureNotSupportedException("supported such container" + container);
				}
				// The cartridge is saved before the container points at it, so the container links
				// to the stored instance.
				cartridge = gr.saveAndFlush(cartridge);

				// add loop link for fast search
				container.setInsertedCartridge(cartridge);
				gr.saveAndFlush(container);

				// cartridge online
				alerter.l7info(Options.prefixedBy(container.getLibrary(), container), "services.tape.library.discover.existed.cartridge.with.barcode", barcode, cartridge.toString());
			} else {
				// try to create new (missed, before NOT exist with really barcode)
				cartridge = createNewCartridge(container, barcode);
			}
		} else {
			// create new cartridge without barcode
			cartridge = createNewCartridge(container, null);
		}

		return gr.reattach(cartridge);
	}

	/**
	 * Create new TapeCartridge with link to container and set ONLINE status
	 * 
	 * @param container
	 * @param barcode
	 * @return
	 * @throws TapeCartridgeServiceException
	 */
	private TapeCartridge createNewCartridge(TapeLibraryCartridgeContainer container, String barcode) throws TapeCartridgeServiceException
	{
		try {
			container = gr.reattach(container);
			// Name and barcode are both set from the barcode, so both are null for an unlabelled
			// cartridge. State is NEW, state info OK and status ONLINE.
			TapeLibrary library = gr.reattach(container.getLibrary());

			// create new tape cartridge
			TapeCartridge cartridge = new TapeCartridge().setName(barcode)
					.setBarcode(barcode)
					.setDevice(library)
					.setLocation(library.getLocation())
					.setMediaPool(library.getDefaultMediaPool())
					.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.NEW)
					.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
					.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE)
					.setAdded(new DateTime())
					.setUpdated(new DateTime())
					.setPreviousContainerVid(InventoryTypeService.toVid(container));
			// Saved without flush; the flush comes with the container save below.
			cartridge = gr.save(cartridge);

			// add loop link
			container.setInsertedCartridge(cartridge);
			gr.saveAndFlush(container);

			// cartridge created
			alerter.l7info(Options.prefixedBy(library, container), "services.tape.library.discover.new.cartridge.created", barcode, cartridge.toString());

			return cartridge;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Link cartridge with container and drive/library
	 * 
	 * @param cartridge
	 * @param barcode
	 * @param container
	 * @param previousContainer
	 * @return
	 */
	@Transactional(readOnly = false)
	public TapeCartridge insertCartridgeIntoContainer(TapeCartridge cartridge, String barcode, TapeLibraryCartridgeContainer container, TapeLibraryCartridgeContainer previousContainer)
	{
		// The barcode always overwrites the stored one, even when null. The name is only filled
		// when empty, so an earlier name survives a barcode change.
		cartridge = gr.reattach(cartridge);

		cartridge.setDevice(container.getLibrary());
		cartridge.setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);

		if (org.apache.commons.lang3.StringUtils.isEmpty(cartridge.getName())) {
			// set name like barcode
			cartridge.setName(barcode);
		}
		cartridge.setBarcode(barcode);

		// A null previousContainer stores a null vid.
		cartridge.setPreviousContainerVid(previousContainer == null ? null : InventoryTypeService.toVid(previousContainer));

		cartridge.setUpdated(new DateTime());
		cartridge = gr.save(cartridge);

		// add loop link for fast search
		container.setInsertedCartridge(cartridge);
		// Saved without flush, unlike the discovery paths.
		gr.save(container);

		return cartridge;
	}

	/**
	 * Cartridges of this library that no slot or drive links to any more are marked offline when
	 * they can be identified, and removed otherwise. Both lists are passed on even when empty.
	 */
	@Transactional(readOnly = false)
	public void cleanCartridgesWithoutStayInContainer(TapeLibrary tapeLibrary) throws TapeCartridgeServiceException
	{
		try {
			tapeLibrary = gr.reattach(tapeLibrary);
			// Stays null when the library has no default offline location.
			TapeLocation defaultOfflineLocation = (tapeLibrary.getDefaultOfflineLocation() == null) ? null : gr.reattach(tapeLibrary.getDefaultOfflineLocation());

			List<TapeCartridge> cartridges = tapeCartridgeService.getByDevice(tapeLibrary);

			List<TapeCartridge> offlineCartridges = new ArrayList<>();
			List<TapeCartridge> removedCartridges = new ArrayList<>();

			for (TapeCartridge cartridge : cartridges) {
				// filter cartridges, that still stay by library
				if (cartridge.getLibrarySlot() != null || cartridge.getLibraryDrive() != null) {
					// cartridge still inside library
					continue;
				}

				if (tapeCartridgeService.canIdentify(cartridge)) {
					// cartridge with assigned identify, need cleaning container and set OFFLINE
					offlineCartridges.add(cartridge);
					continue;
				}
				removedCartridges.add(cartridge);
			}
			tapeCartridgeService.markCartridgesAsOffline(offlineCartridges, defaultOfflineLocation);
			tapeCartridgeService.removeCartridges(removedCartridges, defaultOfflineLocation);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * keepAlarms true keeps the state info and alarms that existed before the sync.
	 */
	@Transactional(readOnly = false)
	public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean keepAlarms) throws TapeCartridgeServiceException
	{
		return syncCartridgeHeader(cartridge, pluginCartridge, keepAlarms);
	}

	/**
	 * Same as above with keepAlarms false: state info becomes OK and alarms are cleared.
	 */
	@Transactional(readOnly = false)
	public TapeCartridge updateCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) throws TapeCartridgeServiceException
	{
		return syncCartridgeHeader(cartridge, pluginCartridge, false);
	}

	/**
	 * Identifier mismatches thrown by checkUuid or checkPreviousUuid leave this method wrapped in
	 * TapeCartridgeServiceException, so callers must inspect getCause() to tell them apart, as
	 * checkAndUpdateBeforeScanning does.
	 */
	private TapeCartridge syncCartridgeHeader(TapeCartridge cartridge, PluginTapeCartridge pluginCartridge, boolean keepAlarms) throws TapeCartridgeServiceException
	{
		try {
			cartridge = gr.reattach(cartridge);

			// UNKNOWN content stops here. There are no identifier checks and no uuid, capacity or
			// free space update, and WARNING is saved whatever keepAlarms says.
			if (pluginCartridge.getContent() == TapeConstants.TAPE_CARTRIDGE_CONTENT.UNKNOWN) {
				// raise alarm
				alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError200(tapeService.getTapeDeviceByAssignedCartridge(cartridge), cartridge));

				cartridge.setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()))
						.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
				return gr.save(cartridge);
			}

			// Both checks run before anything read from the tape is copied, so a mismatch leaves
			// the stored fields untouched. After they pass, the tape's uuid and previous uuid
			// overwrite the stored ones, which is how a missing stored uuid gets assigned.
			checkUuid(cartridge, pluginCartridge);
			checkPreviousUuid(cartridge, pluginCartridge);

			// keep content & state of cartridge with supported contents
			TapeCartridge.TAPE_CARTRIDGE_CONTENTS content = null;
			TapeCartridge.TAPE_CARTRIDGE_STATE state = null;
			// A cartridge already marked SUPPORTED keeps its contents and state even when the tape
			// now reports other content; only an info message is logged.
			if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.SUPPORTED == cartridge.getContents()) {
				// save old contents & state
				content = cartridge.getContents();
				state = cartridge.getState();

				// if saved on cartridge supported but now inside need inform user
				if (TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED != pluginCartridge.getContent()) {
					alerter.l7info(Options.prefixedBy(cartridge), "services.tape.cartridge.discover.diff.contents", pluginCartridge.getContent(), StringUtils.toString(cartridge));
				}
			} else {
				// set from inside
				content = DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent());
				// For example EMPTY content gives AVAILABLE state and ALIEN gives ALIEN_DATA.
				state = getStateByPluginContentType(pluginCartridge.getContent());
			}

			// save info from physical inside
			cartridge.setUuid(pluginCartridge.getIdentifier().getUuid())
					.setPreviousUuid(pluginCartridge.getIdentifier().getPreviousUuid())
					.setType(convertCartridgeType(cartridge.getBarcode(), pluginCartridge.getAccessType()))
					.setContents(content)
					.setState(state)
					.setUpdated(DatetimeUtils.getCurrentDatetime())
					.setCapacity(pluginCartridge.getCapacity())
					.setFreeSpace(pluginCartridge.getFreeSpace());

			// take blockSize from device only when cartridge has none yet
			if (cartridge.getBlockSize() == null) {
				// A cartridge without a device keeps a null block size.
				TapeDevice tapeDevice = gr.reattach(cartridge.getDevice());
				if (tapeDevice != null) {
					cartridge.setBlockSize(tapeDevice.getBlockSize());
				}
			}
			// With keepAlarms false, any earlier WARNING or other state info is reset to OK and
			// the cartridge's alarms are removed.
			if (!keepAlarms) {
				cartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK);

				// delete alarms
				alerter.clearAlarmsForItem(cartridge);
			}
			return gr.save(cartridge);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * @param tapeCartridge
	 * @param pluginCartridge
	 * @throws TapeCartridgeDiffIdentifierException
	 */
	private void checkUuid(TapeCartridge tapeCartridge, PluginTapeCartridge pluginCartridge) throws TapeCartridgeDiffIdentifierException
	{
		// Rules, by example: stored null and tape "A" is accepted; both null is accepted; stored
		// "A" with tape null or "B" is a mismatch, which is logged and thrown.
		String physicalUuid = pluginCartridge.getIdentifier().getUuid();
		String dbUuid = tapeCartridge.getUuid();

		if (dbUuid == null && physicalUuid != null) {
			// uuid was does not assigned for old cartridge, assign it and continue
			return;
		}

		if (!org.apache.commons.lang3.StringUtils.equals(dbUuid, physicalUuid)) {
			alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.discover.diff.uuid", physicalUuid, StringUtils.toString(tapeCartridge));
			throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.reason.diff.uuid"));
		}
	}

	/**
	 * @param tapeCartridge
	 * @param pluginCartridge
	 * @throws TapeCartridgeDiffIdentifierException
	 */
	private void checkPreviousUuid(TapeCartridge tapeCartridge, PluginTapeCartridge pluginCartridge) throws TapeCartridgeDiffIdentifierException
	{
		// Same rules as checkUuid, applied to the previous uuid.
		String physicalPrevUuid = pluginCartridge.getIdentifier().getPreviousUuid();
		String databasePrevUuid = tapeCartridge.getPreviousUuid();

		if (databasePrevUuid == null && physicalPrevUuid != null) {
			// prev uuid was does not assigned for old cartridge, assign it and continue
			return;
		}

		if (!org.apache.commons.lang3.StringUtils.equals(databasePrevUuid, physicalPrevUuid)) {
			alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.discover.diff.prev.uuid", physicalPrevUuid, StringUtils.toString(tapeCartridge));
			throw new TapeCartridgeDiffIdentifierException(Lang.get("services.tape.reason.diff.prev.uuid"));
		}
	}

	/**
	 * Detect change state for cartridge to diff identifier
	 * 
	 * @param cartridge
	 */
	private void updateCartridgeStateInCaseDiffIdentifier(TapeCartridge cartridge)
	{
		// Failures here are only logged, so the caller still throws the identifier exception it is
		// handling.
		try {
			cartridge = gr.reattach(cartridge);

			// The cartridge becomes INACCESSIBLE and its backups on it are marked NOT_FOUND.
			cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE);
			tapeBackupService.updateTapeBackupStateInTapeCartridge(cartridge, Savepoint.CHECK_STATE.NOT_FOUND);
		} catch (Throwable e) {
			alerter.error(e);
		}
	}

	/**
	 * Check cartridge inside drive for duplication, update its header and return it
	 * 
	 * @param device
	 * @param drive
	 * @param cartridge
	 * @param pluginCartridge
	 * @return
	 * @throws TapeServiceException
	 * @throws TapeCartridgeDuplicatedException
	 * @throws TapeCartridgeDiffIdentifierException
	 */
	public TapeCartridge checkAndUpdateBeforeScanning(TapeDevice device, Drive drive, TapeCartridge cartridge, PluginTapeCartridge pluginCartridge) throws TapeServiceException, TapeCartridgeDuplicatedException, TapeCartridgeDiffIdentifierException
	{
		// A null plugin cartridge, a null identifier or all-null fields count as an empty drive
		// and fail before anything is written.
		if (isEmptyDrive(pluginCartridge)) {
			alerter.l7info(Options.prefixedBy(device, drive, cartridge), "services.tape.cartridge.scan.getdriveinfo.empty");
			throw new TapeServiceException(Lang.get("services.tape.reason.scan.empty.drive"));
		}

		String physicalCartridgeUuid = pluginCartridge.getIdentifier().getUuid();
		// Only a non-empty uuid is checked, across online cartridges of all devices, and a
		// duplicate is reported against this drive.
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(physicalCartridgeUuid)) {
			// check duplication on another device
			checkDuplicatedItem(TapeCartridgeDuplicatedException.TYPE.UUID, drive, physicalCartridgeUuid, null);
		}

		try {
			// keepAlarms is true, so state info and alarms raised earlier for this cartridge
			// survive the header update.
			return updateCartridgeHeader(cartridge, pluginCartridge, true);
		} catch (Throwable t) {
			// The identifier exception arrives as the cause of a TapeCartridgeServiceException.
			// The cartridge state is updated first, then a new exception is thrown that carries
			// only the message and not the original cause.
			if (t.getCause() instanceof TapeCartridgeDiffIdentifierException) {
				updateCartridgeStateInCaseDiffIdentifier(cartridge);
				throw new TapeCartridgeDiffIdentifierException(t.getMessage());
			} else {
				// Any other failure is rethrown unchanged.
				throw t;
			}
		}
	}

	/**
	 * Checker for plugin content (get information) for detect assigned this cartridge to some slot/drive
	 * 
	 * @param cartridge
	 * @return true - slot/drive (for cartridge) EMPTY, otherwise false
	 */
	public boolean isEmptyDrive(@N PluginTapeCartridge cartridge)
	{
		if (cartridge == null) {
			return true;
		}

		PluginTapeCartridgeIdentifier identifier = cartridge.getIdentifier();
		if (identifier == null) {
			return true;
		}

		// Only null counts as missing: an empty-string barcode or uuid makes the drive non-empty.
		// Capacity and free space are not considered.
		return cartridge.getContent() == null
				&& cartridge.getAccessType() == null
				&& identifier.getUuid() == null
				&& identifier.getBarcode() == null
				&& identifier.getPreviousUuid() == null;
	}

	// TODO: review save blockSize with other functions
	@Transactional(readOnly = false)
	public TapeCartridge createNewInTapeDrive(TapeDrive drive, @N PluginTapeCartridge pluginCartridge) throws TapeCartridgeServiceException
	{
		try {
			drive = gr.reattach(drive);
			// Without plugin data the cartridge is NEW with ERROR state info and has no uuid,
			// barcode or name.
			TapeCartridge newCartridge = null;
			if (pluginCartridge != null) {
				newCartridge = new TapeCartridge()
						.setUuid(pluginCartridge.getIdentifier().getUuid())
						.setPreviousUuid(pluginCartridge.getIdentifier().getPreviousUuid())
						.setType(convertCartridgeType(getBarcode(pluginCartridge), pluginCartridge.getAccessType()))
						.setContents(DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_CONTENTS.class, pluginCartridge.getContent()))
						.setState(getStateByPluginContentType(pluginCartridge.getContent()))
						.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.OK)
						.setCapacity(pluginCartridge.getCapacity())
						.setFreeSpace(pluginCartridge.getFreeSpace());
			} else {
				newCartridge = new TapeCartridge()
						.setState(TapeCartridge.TAPE_CARTRIDGE_STATE.NEW)
						.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR);
			}

			// set blocksize from drive
			newCartridge.setDevice(drive).setBlockSize(drive.getBlockSize()).setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setLocation(drive.getLocation()).setMediaPool(drive.getDefaultMediaPool()).setAdded(new DateTime());

			String barcode = getBarcode(pluginCartridge);
			newCartridge.setBarcode(barcode);
			// The name falls back to the uuid when the barcode is empty; both may be null.
			newCartridge.setName(!org.apache.commons.lang3.StringUtils.isEmpty(barcode) ? barcode : newCartridge.getUuid());

			// Saved before the UNKNOWN check, so an UNKNOWN cartridge is saved twice, the second
			// time with WARNING.
			newCartridge = gr.save(newCartridge);

			// handle UNKNOWN content type
			if (TapeCartridge.TAPE_CARTRIDGE_CONTENTS.UNKNOWN == newCartridge.getContents()) {
				// raise alarm
				alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError200(drive, newCartridge));

				newCartridge.setStateInfo(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.WARNING);
				newCartridge = gr.save(newCartridge);
			}

			return newCartridge;
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Detect cleaning cartridge by known barcode prefix and suffix
	 * 
	 * @param barcode
	 * @return
	 */
	private boolean detectCleaningCartridge(String barcode)
	{
		// Both a listed prefix and a listed suffix must match; a barcode matching only one is not
		// a cleaning cartridge, and null never is.
		if (barcode != null) {
			boolean isStartWith = com.company.product.services.tape.TapeConstants.CLEANING_CARTRIDGE_BARCODE_PREFIX.stream().anyMatch(barcode::startsWith);
			boolean isEndWith = com.company.product.services.tape.TapeConstants.CLEANING_CARTRIDGE_BARCODE_SUFFIX.stream().anyMatch(barcode::endsWith);
			return isStartWith && isEndWith;
		}
		return false;
	}

	/**
	 * Convert plugin to model cartridge type
	 * 
	 * @param barcode
	 * @param accessType
	 * @return
	 */
	private TapeCartridge.TAPE_CARTRIDGE_TYPE convertCartridgeType(String barcode, TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE accessType)
	{
		// A cleaning barcode overrides whatever access type the plugin reports.
		if (detectCleaningCartridge(barcode)) {
			return TapeCartridge.TAPE_CARTRIDGE_TYPE.CLEANING;
		}
		return DtoHelperService.convertTo(TapeCartridge.TAPE_CARTRIDGE_TYPE.class, accessType);
	}

	// before change TapeDrive container need manually eject tape OUT
	@Transactional(readOnly = false)
	public TapeCartridge updateCartridgeByStayInTapeDrive(@NN TapeCartridge cartridge, @NN TapeDrive drive, PluginTapeCartridge pluginTapeCartridge) throws TapeCartridgeServiceException
	{
		try {
			// The eject clears every earlier slot or drive link before the drive is assigned.
			cartridge = gr.reattach(cartridge);
			drive = gr.reattach(drive);

			// erase cartridge from containers
			tapeCartridgeService.ejectCartridgeOutContainer(cartridge);

			// Reattached again because the eject changes this cartridge. An identifier mismatch in
			// the header update aborts before the device is set.
			cartridge = gr.reattach(cartridge);

			// update cartridge information
			cartridge = updateCartridgeHeader(cartridge, pluginTapeCartridge);

			// attach cartridge to drive
			cartridge.setDevice(drive).setStatus(TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE).setUpdated(DatetimeUtils.getCurrentDatetime());

			// The location is always replaced by the drive's, unlike in discoverCartridge, which
			// keeps an existing one. The drive's inserted cartridge link is not set here.
			cartridge.setLocation(drive.getLocation());
			return gr.save(cartridge);
		} catch (Throwable t) {
			throw new TapeCartridgeServiceException(t);
		}
	}

	/**
	 * Null content gives NEW; any content value not listed fails with
	 * FeatureNotSupportedException.
	 */
	private TapeCartridge.TAPE_CARTRIDGE_STATE getStateByPluginContentType(TapeConstants.TAPE_CARTRIDGE_CONTENT content)
	{
		if (content == null) {
			return TapeCartridge.TAPE_CARTRIDGE_STATE.NEW;
		}
		switch (content) {
			case EMPTY:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.AVAILABLE;
			case ALIEN:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.ALIEN_DATA;
			case SUPPORTED:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.BACKUP_OLD;
			case UNKNOWN:
				return TapeCartridge.TAPE_CARTRIDGE_STATE.UNKNOWN;
			default:
				throw new FeatureNotSupportedException("unsupported content: " + content);
		}
	}

	/**
	 * A null plugin cartridge or identifier gives a null barcode.
	 */
	private String getBarcode(PluginTapeCartridge pluginTapeCartridge)
	{
		if (pluginTapeCartridge != null && pluginTapeCartridge.getIdentifier() != null) {
			return pluginTapeCartridge.getIdentifier().getBarcode();
		}
		return null;
	}

}
