/*
 * Emulates a tape library on the local file system under a per-transporter-host folder. Each
 * library is a folder holding drive and slot subfolders, and a cartridge is a JSON metadata file:
 * the folder it sits in says which drive or slot holds it. Load, unload and slot changes move that
 * file between folders, and attach and detach rename the whole library folder. Most operations
 * first run checkAndGetCurrentLibraryInfo, which checks the transporter folder, checks that the
 * selected drives all belong to this library and parses its metadata file. Fixed sleeps pace each
 * call, and a static set shared by every instance tracks which drives are locked.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotRequest;
import com.company.product.api.plugin.features.tape.library.call.ChangeSlotResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetSlotInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.LoadCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Each instance is bound to one library identifier and one transporter host, and all its paths are
 * derived from those two values on every call. The static helpers at the end reach the same path
 * logic from outside by building a throwaway instance.
 */
public class UniversalTapeLibraryServiceEmulator implements TapeLibraryService {

    /**
     * Gson cannot pick a concrete backup-object class on its own, so this factory reads the
     * "hypervisor" property of each serialized backup object. It maps that value, the string form
     * of an HV_TYPE constant, to the matching subclass. A label that is not registered cannot be
     * turned into an AbstractPluginBackupObject when cartridge files are read.
     */
    private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> pboFactory = RuntimeTypeAdapterFactory.of(AbstractPluginBackupObject.class, "hypervisor")
            .registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
            .registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
            .registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
            .registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
            .registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString());
    /**
     * Shared serializer for library metadata and cartridge files; it pretty-prints output and uses
     * the subtype factory above, so backup objects keep their concrete type across a write and
     * read.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().setPrettyPrinting()
            .registerTypeAdapterFactory(pboFactory).create();

    /**
     * Lock keys have the form libraryPath + "_" + drivePath and are held in one JVM-wide set, so a
     * drive locked through one instance reads as busy through every other instance.
     */
    private static final Set<String> BUSY_DRIVES = Collections.synchronizedSet(new HashSet<>(5));

    /**
     * Not final: getLibraryInfo may overwrite its path in place, and every folder and file path
     * below is recomputed from it on each call.
     */
    private PluginTapeLibraryIdentifier identifier;
    private TransporterHostInfo hostInfo;

    public UniversalTapeLibraryServiceEmulator(PluginTapeLibraryIdentifier identifier, TransporterHostInfo hostInfo) {

        this.identifier = identifier;
        this.hostInfo = hostInfo;
    }

    /**
     * Builds the library view from directory listings and reads every drive and slot that holds a
     * cartridge file to collect its barcode. Any failure, including a malformed folder name, comes
     * back as a TapeException.
     */
    @Override
    public GetLibraryInfoResponse getLibraryInfo(GetLibraryInfoRequest request) throws TapeException {

        try {
            // Besides loading metadata, this validates the transporter folder and drive ownership,
            // so the folder listing below can rely on the library folder existing.
            PluginTapeLibrary library = checkAndGetCurrentLibraryInfo();
            // When both paths are set and differ, the identifier takes the path stored in the
            // metadata file, and from then on every path helper resolves to that folder.
            if (Objects.nonNull(library.getIdentifier().getPath())
                    && Objects.nonNull(identifier.getPath())
                    && !library.getIdentifier().getPath().equals(identifier.getPath())) {
                identifier.setPath(library.getIdentifier().getPath());
            }
            // listFiles returns null when the folder does not exist or is not a directory;
            // Arrays.stream then throws, and the catch below wraps that error.
            File libraryFolder = new File(getLibraryFolderPath());
            List<PluginTapeLibraryDrive> drives = Arrays.stream(libraryFolder.listFiles(File::isDirectory))
                    .filter(slotOrDriveFolder -> slotOrDriveFolder.getName().startsWith(UniversalTapeServiceEmulator.LIBRARY_DRIVE_FOLDER_START_WITH))
                    .map(driveFolder -> {
                        PluginTapeLibraryDrive drive = new PluginTapeLibraryDrive();
                        drive.setName(driveFolder.getName());
                        // The drive index is the text after the last underscore, so a drive folder
                        // ending in _3 gets index 3. The drive path joins the full library folder
                        // path, an underscore and the folder name; getComponentFilePathInDrive
                        // later cuts it back to the part starting at the drive prefix.
                        drive.setIdentifier(new PluginTapeDriveIdentifier(null, libraryFolder + "_" + driveFolder.getName(), Integer.valueOf(driveFolder.getName().substring(driveFolder.getName().lastIndexOf("_") + 1))));
                        return drive;
                    })
                    .collect(Collectors.toList());

            // The folder is listed a second time for slots, and both normal and mail slots pass
            // this filter before being split below.
            List<PluginTapeLibrarySlot> slots = Arrays.stream(libraryFolder.listFiles(File::isDirectory))
                    .filter(slotOrDriveFolder -> slotOrDriveFolder.getName().startsWith(UniversalTapeServiceEmulator.LIBRARY_SLOT_FOLDER_START_WITH))
                    .map(slotFolder -> {
                        // replaceFirst treats the prefix as a regular expression and removes it,
                        // leaving the numeric index: a normal-slot prefix followed by 12 gives 12.
                        // A leftover that is not a number throws NumberFormatException, which the
                        // catch turns into a TapeException.
                        int index = slotFolder.getName().startsWith(UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH)
                                ? Integer.valueOf(slotFolder.getName().replaceFirst(UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH, ""))
                                : Integer.valueOf(slotFolder.getName().replaceFirst(UniversalTapeServiceEmulator.LIBRARY_MAIL_SLOT_FOLDER_START_WITH, ""));
                        // Any slot folder without the normal-slot prefix is classed as a mail
                        // slot, the same rule getComponentFilePathInSlot uses to rebuild its path.
                        TapeConstants.TAPE_SLOT_TYPE type = slotFolder.getName().startsWith(UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH)
                                ? TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT : TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT;
                        return new PluginTapeLibrarySlot(index, type);
                    })
                    .collect(Collectors.toList());

            // Maps drive index to the barcode of the loaded cartridge; drives without a cartridge
            // file have no entry.
            Map<Integer, String> occupiedDrives = new HashMap<>();
            for (PluginTapeLibraryDrive drive: drives) {
                boolean hasCartridge = new File(getCartridgeFilePathInDrive(drive.getIdentifier().getPath())).exists();
                if (!hasCartridge) continue;
                PluginTapeCartridge cartridge = UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePathInDrive(drive.getIdentifier().getPath()));
                occupiedDrives.put(drive.getIdentifier().getIndex(), cartridge.getIdentifier().getBarcode());
            }

            // Normal and mail slots are kept in separate maps because a normal slot and a mail
            // slot may share an index.
            Map<Integer, String> occupiedNormalSlots = new HashMap<>();
            Map<Integer, String> occupiedMailSlots = new HashMap<>();
            for (PluginTapeLibrarySlot slot: slots) {
                boolean hasCartridge = new File(getCartridgeFilePathInSlot(slot)).exists();
                if (!hasCartridge) continue;
                PluginTapeCartridge cartridge = UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePathInSlot(slot));
                if (TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT == slot.getType()) occupiedNormalSlots.put(slot.getIndex(), cartridge.getIdentifier().getBarcode());
                else occupiedMailSlots.put(slot.getIndex(), cartridge.getIdentifier().getBarcode());
            }
            // Reverses the order listFiles produced; java.io.File does not specify that order, so
            // the result holds no sorted order.
            Collections.reverse(slots);
            GetLibraryInfoResponse response = new GetLibraryInfoResponse(slots, occupiedDrives, occupiedNormalSlots, occupiedMailSlots);

            // A three-second pause comes before each result; attach adds its own five seconds on
            // top, because it calls this method.
            TimeUnit.SECONDS.sleep(3);
            return response;
        } catch (Throwable t) {
            if (t instanceof TapeException)
                throw new TapeException(t).setReason(((TapeException) t).getReason());
            throw new TapeException(t);
        }
    }

    /**
     * Returns the cartridge loaded in the given drive, or a response with a null cartridge when
     * the drive's file cannot be read for any reason.
     */
    @Override
    public GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException {

        // Runs outside the try, so a missing transporter, foreign drives or a missing library
        // reach the caller as the original TapeException.
        checkAndGetCurrentLibraryInfo();
        PluginTapeCartridge cartridge = null;
        // Errors are swallowed, so an empty drive and an unreadable cartridge file produce the
        // same null-cartridge response.
        try {
            cartridge = UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePathInDrive(request.getDrive().getPath()));
        } catch (Throwable ignored) {}
        PluginTapeLibraryDrive drive = new PluginTapeLibraryDrive();
        drive.setName(request.getDrive().getPath());
        drive.setIdentifier(request.getDrive());
        GetDriveInfoResponse response = new GetDriveInfoResponse(cartridge);
        if (cartridge != null && "Lib5003".equals(cartridge.getIdentifier().getBarcode())) {
        }
        try {
            TimeUnit.SECONDS.sleep(1);
            return response;
        } catch (Throwable t) {
            throw new TapeException(t);
        }
    }

    /**
     * Reports whether one slot holds a cartridge, and its barcode, by reading the slot's cartridge
     * file.
     */
    @Override
    public GetSlotInfoResponse getSlotInfo(GetSlotInfoRequest request) throws TapeException {

        // The cartridge file is read before the library check and outside the try, so any
        // exception it throws reaches the caller unwrapped.
        PluginTapeCartridge cartridge = UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePathInSlot(request.getSlot()));
        try {
            checkAndGetCurrentLibraryInfo();
            // A null cartridge yields EMPTY and a null barcode; otherwise CARTRIDGE with the
            // cartridge's barcode. The slot is rebuilt from the request's index and type.
            GetSlotInfoResponse response = new GetSlotInfoResponse(
                    new PluginTapeLibrarySlot(request.getSlot().getIndex(), request.getSlot().getType()),
                    cartridge == null ? TapeConstants.TAPE_SLOT_CONTENT.EMPTY : TapeConstants.TAPE_SLOT_CONTENT.CARTRIDGE,
                    cartridge == null ? null : cartridge.getIdentifier().getBarcode());
            TimeUnit.SECONDS.sleep(1);
            return response;
        } catch (Throwable t) {
            throw new TapeException(t);
        }
    }

    /**
     * Moves a cartridge file from one slot folder to another. The source must hold a cartridge and
     * the target must be empty.
     */
    @Override
    public ChangeSlotResponse changeSlot(ChangeSlotRequest request) throws TapeException {

        try {
            checkAndGetCurrentLibraryInfo();
            // Both paths are built from slot type and index alone; the request is not checked
            // against the slots listed by getLibraryInfo.
            File from = new File(getCartridgeFilePathInSlot(request.getFromSlot()));
            File to = new File(getCartridgeFilePathInSlot(request.getToSlot()));
            // The occupancy checks run before the one-second pause, so an invalid move fails at
            // once without waiting.
            if (!from.exists()) throw new TapeException("Slot (from) is empty");
            if (to.exists()) throw new TapeException("Slot (to) is not empty");
            TimeUnit.SECONDS.sleep(1);
            FileUtils.moveFile(from, to);
            TimeUnit.SECONDS.sleep(1);
            return new ChangeSlotResponse();
        } catch (Throwable t) {
            // Unlike most methods here, TapeExceptions are rethrown unchanged, so "Slot (from) is
            // empty" or "Slot (to) is not empty" reach the caller as they are.
            if (t instanceof TapeException) throw (TapeException) t;
            throw new TapeException(t);
        }
    }

    /**
     * Moves a cartridge file from a slot folder into a drive folder.
     */
    @Override
    public LoadCartridgeResponse loadCartridge(LoadCartridgeRequest request) throws TapeException {

        try {
            checkAndGetCurrentLibraryInfo();
            File from = new File(getCartridgeFilePathInSlot(request.getFromSlot()));
            // Only the source is checked here. If the drive already holds a cartridge file,
            // commons-io moveFile refuses to overwrite it and throws, and that error is wrapped
            // below.
            if (!from.exists()) throw new TapeException("Slot (from) is empty");

            TimeUnit.SECONDS.sleep(1);
            // The drive path is cut down to the drive folder name and resolved under this
            // library's folder.
            File to = new File(getCartridgeFilePathInDrive(request.getToDrive().getPath()));
            FileUtils.moveFile(from, to);
            return new LoadCartridgeResponse();
        } catch (Throwable t) {
            // Every failure, including the TapeException thrown above, is wrapped in a new
            // TapeException.
            throw new TapeException(t);
        }
    }

    /**
     * Moves the loaded cartridge back to a slot after confirming it is the cartridge the caller
     * expects.
     */
    @Override
    public UnloadCartridgeResponse unloadCartridge(UnloadCartridgeRequest request) throws TapeException {

        // These checks run before the try, so their TapeExceptions reach the caller without being
        // wrapped.
        if (request.getCartridge() == null) throw new TapeException("Cartridge mustn't be empty");
        UniversalTapeServiceEmulator.TapeCartridgeEmulator tapeCartridgeEmulator = checkAndGetCurrentCartridgeEmulator(request.getFromDrive().getPath());
        // Comparison is delegated to UniversalTapeServiceEmulator.isCartridgeTheSame. A mismatch
        // means the caller's view of the drive is out of date, hence the request to refresh.
        if (!UniversalTapeServiceEmulator.isCartridgeTheSame(tapeCartridgeEmulator.getCartridge().getIdentifier(), request.getCartridge()))
            throw new TapeException("Cartridge is not the same. Please refresh device");

        if ("003".equals(tapeCartridgeEmulator.getCartridge().getIdentifier().getBarcode())) {
        }

        // Only the target slot is checked here. The drive file exists, because
        // checkAndGetCurrentCartridgeEmulator has just loaded it.
        try {
            File from = new File(getCartridgeFilePathInDrive(request.getFromDrive().getPath()));
            File to = new File(getCartridgeFilePathInSlot(request.getToSlot()));
            if (to.exists()) throw new TapeException("Slot (to) is not empty");
            FileUtils.moveFile(from, to);
            TimeUnit.SECONDS.sleep(1);
            UnloadCartridgeResponse response = new UnloadCartridgeResponse();
            // For a mail slot the moved file is renamed to the slot's eject file path, so the slot
            // holds it under the eject name rather than the cartridge metadata name.
            if (request.getToSlot().getType() == TapeConstants.TAPE_SLOT_TYPE.MAIL_SLOT) {
                File cartridgeEjectFile = new File(getCartridgeEjectPathInSlot(request.getToSlot()));
                to.renameTo(cartridgeEjectFile);
            }
            return response;
        } catch (Throwable t) {
            throw new TapeException(t);
        }
    }

    /**
     * Verifies the loaded cartridge by UUID, reads its backup objects and updates its supported
     * state, then waits about eleven seconds and can be stopped through the request.
     */
    @Override
    public ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException {

        try {

            // The cartridge must be present in the drive and carry the UUID the caller asked for,
            // or the scan fails before any waiting.
            UniversalTapeServiceEmulator.TapeCartridgeEmulator tapeCartridgeEmulator = checkAndGetCurrentCartridgeEmulator(request.getDrive().getPath());
            if (!tapeCartridgeEmulator.getCartridge().getIdentifier().getUuid().equals(request.getCartridgeUuid()))
                throw new TapeException("Cartridge is not the same. Please refresh device");

            if ("001".equals(tapeCartridgeEmulator.getCartridge().getIdentifier().getBarcode())) {
            }

            File cartridgeFile = new File(getCartridgeFilePathInDrive(request.getDrive().getPath()));
            // Stays null when the drive has no cartridge file, and the response then carries null
            // backup objects.
            List<AbstractPluginBackupObject> backupObjects = null;
            if (cartridgeFile.exists()) {
                try {
                    // The same file is parsed a second time with the shared Gson so backup objects
                    // take their concrete subtype. Only the backup list is used from this copy;
                    // the supported state is set on the object loaded above.
                    UniversalTapeServiceEmulator.TapeCartridgeEmulator backupResponse = gson.fromJson(FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8), UniversalTapeServiceEmulator.TapeCartridgeEmulator.class);
                    backupObjects = backupResponse.getBackupObjects();
                    tapeCartridgeEmulator.getCartridge().setSupportedState(UniversalTapeServiceEmulator.getSupportedContentState(backupObjects));
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    throw new TapeException("Can not scan cartridge");
                }
            }

            // The bound i <= 10 runs eleven one-second steps, about 11 seconds in all.
            // request.isStop() is polled after each sleep, and a stop makes the method return null
            // rather than a response.
            for (int i = 0; i <= 10; i++) {
                TimeUnit.SECONDS.sleep(1);
                if (request.isStop()) {
                    return null;
                }
            }

            return new ScanCartridgeResponse(tapeCartridgeEmulator.getCartridge(), backupObjects);

        } catch (Throwable t) {
            // A TapeException is replaced by a new one that carries only its reason; the message
            // and cause are dropped. Any other error is reported as GENERIC_ERROR with the cause
            // attached.
            if (t instanceof TapeException)
                throw new TapeException().setReason(((TapeException) t).getReason());
            throw new TapeException(t).setReason(TapeConstants.REASON.GENERIC_ERROR);
        }
    }

    /**
     * Erases the cartridge in the given drive through UniversalTapeServiceEmulator.eraseCartridge,
     * using the erase type from the request.
     */
    @Override
    public EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException {

        // Fails with a TapeException when the library checks fail or the drive has no cartridge,
        // before anything is erased.
        UniversalTapeServiceEmulator.TapeCartridgeEmulator tapeCartridgeEmulator
                = checkAndGetCurrentCartridgeEmulator(request.getDrive().getPath());
        String cartridgeFilePath = getCartridgeFilePathInDrive(request.getDrive().getPath());
        PluginTapeCartridgeIdentifier identifier = request.getCartridge();
        UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePathInDrive(request.getDrive().getPath()));
        // Receives the loaded cartridge, the erase type, the drive's cartridge file path and the
        // caller's cartridge identifier; any exception escapes unwrapped, since no try surrounds
        // this call.
        UniversalTapeServiceEmulator.eraseCartridge(
                tapeCartridgeEmulator.getCartridge(), request.getEraseType(), cartridgeFilePath, identifier);
        // An interrupt during the pause is printed and ignored, so the erase still reports
        // success.
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new EraseCartridgeResponse();
    }


    /**
     * Writes new cartridge identity data into the drive's cartridge file after the same presence
     * checks as eraseCartridge.
     */
    @Override
    public InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException {

        checkAndGetCurrentCartridgeEmulator(request.getDrive().getPath());
        UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePathInDrive(request.getDrive().getPath()));
        // Both the new UUID and the previous UUID from the request are passed through, along with
        // the drive's cartridge file path.
        UniversalTapeServiceEmulator.initializeCartridge(
                getCartridgeFilePathInDrive(request.getDrive().getPath()),
                request.getCartridgeUuid(),
                request.getPreviousCartridgeUuid());
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new InitializeCartridgeResponse();
    }

    /**
     * Reattaches a library by renaming its detached folder back to the live name, then answers
     * with a full library listing.
     */
    @Override
    public AttachLibraryResponse attach(AttachLibraryRequest request) throws TapeException {

        try {
            File libraryDetachedFolder = new File(getLibraryDetachedFolderPath());
            File libraryFolder = new File(getLibraryFolderPath());

            // If the live folder already exists no rename happens and the call just reports the
            // current state, so attaching twice succeeds.
            if (!libraryFolder.exists()) {
                if (!libraryDetachedFolder.exists()) {
                    libraryDetachedFolder = new File(getLibraryDetachedFolderPath());
                    if (!libraryDetachedFolder.exists()) {
                        throw new TapeException("No library found");
                    }
                }
                libraryDetachedFolder.renameTo(libraryFolder);
            }
            // Five seconds here plus three inside getLibraryInfo put a successful attach at about
            // eight seconds.
            TimeUnit.SECONDS.sleep(5);
            GetLibraryInfoResponse infoResponse = getLibraryInfo(new GetLibraryInfoRequest());
            return new AttachLibraryResponse(
                    infoResponse.getSlots(),
                    infoResponse.getOccupiedDrives(),
                    infoResponse.getOccupiedNormalSlots(),
                    infoResponse.getOccupiedMailSlots());
        } catch (Throwable t) {
            if (t instanceof TapeException)
                throw new TapeException(t).setReason(((TapeException) t).getReason());
            throw new TapeException(t);
        }
    }

    /**
     * Detaches the library by renaming its live folder to the detached name, which is the detached
     * prefix followed by the library path.
     */
    @Override
    public DetachLibraryResponse detach(DetachLibraryRequest request) throws TapeException {

        try {
            File libraryDetachedFolder = new File(getLibraryDetachedFolderPath());
            // Checked first, so when both the detached and the live folder exist the call reports
            // "has detached already".
            if (libraryDetachedFolder.exists()) throw new TapeException("Library has detached already");
            File libraryFolder = new File(getLibraryFolderPath());
            if (!libraryFolder.exists()) throw new TapeException("No library found");
            // After the rename every check that needs the live folder, such as the metadata file
            // lookup, fails with "No library found" until attach renames it back.
            libraryFolder.renameTo(libraryDetachedFolder);
            TimeUnit.SECONDS.sleep(5);
            return new DetachLibraryResponse();
        } catch (Throwable t) {
            throw new TapeException(t);
        }
    }

    // -------------------- HELPER METHODS

    private void checkTransporter() throws TapeException {

        // Both a missing host and a missing or non-directory host folder produce the same "No
        // transporter found" message.
        if (hostInfo == null) {
            throw new TapeException("No transporter found");
        }
        File thFolder = new File(getTransporterFolderPath());
        if (!(thFolder.exists() && thFolder.isDirectory())) {
            throw new TapeException("No transporter found");
        }
    }

    /**
     * Common entry check for most operations: transporter folder, drive ownership, then the
     * library metadata file parsed into a PluginTapeLibrary.
     */
    private PluginTapeLibrary checkAndGetCurrentLibraryInfo() throws TapeException {

        // Must come before getLibraryFilePath, which lists the transporter folder and would fail
        // on a null listing if the folder were missing.
        checkTransporter();
        File libraryFile = new File(getLibraryFilePath());
        if (!libraryFile.exists()) throw new TapeException("No library found");
        PluginTapeLibrary library = null;
        try {
            // A file that parses to nothing, such as an empty one, makes Gson return null, and
            // getLibraryInfo then fails when it reads the identifier.
            library = gson.fromJson(FileUtils.readFileToString(libraryFile, StandardCharsets.UTF_8), PluginTapeLibrary.class);
            return library;
        } catch (IOException e) {
            e.printStackTrace();
            throw new TapeException("Can not get library info");
        }
    }

    /**
     * Runs the library checks, then loads the cartridge in the given drive through
     * UniversalTapeServiceEmulator, passing "drive" and the drive path along with the file path.
     */
    private UniversalTapeServiceEmulator.TapeCartridgeEmulator checkAndGetCurrentCartridgeEmulator(String drivePath) throws TapeException {

        checkAndGetCurrentLibraryInfo();
        return UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(getCartridgeFilePathInDrive(drivePath), "drive", drivePath);
    }

    private String getTransporterFolderPath() {

        return UniversalTapeServiceEmulator.getTapeEmulatorFolder(hostInfo.getHost());
    }

    /**
     * The library folder is the transporter folder plus the identifier's path; that path may have
     * been updated by getLibraryInfo.
     */
    private String getLibraryFolderPath() {

        return getTransporterFolderPath() + File.separatorChar + identifier.getPath();
    }

    /**
     * The detached folder sits beside the live one, with the detached prefix in front of the same
     * library path.
     */
    private String getLibraryDetachedFolderPath() {

        return getTransporterFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.DETACHED_FOLDER_START_WITH + identifier.getPath();
    }

    @Deprecated
    private String getLibraryFilePath2() {

        return getLibraryFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.LIBRARY_METADATA_FILE;
    }

    // Verifies that all selected drives belong to this library before returning its metadata file path
    private String getLibraryFilePath() throws TapeException {
        // Lists every library folder under the transporter folder and each drive folder inside it,
        // keying each matching drive as libraryFolder_driveFolder.
        File lcFolder = new File(UniversalTapeServiceEmulator.getTapeEmulatorFolder(hostInfo.getHost()));
        Map<String, String> mapDrives = new HashMap<>();

        // Only drive paths that name an existing folder are recorded; entries of getDrivePaths
        // that match nothing are ignored.
        Arrays.stream(lcFolder.listFiles(File::isDirectory))
                .filter(libraryFolder -> libraryFolder.getName().startsWith(UniversalTapeServiceEmulator.LIBRARY_FOLDER_START_WITH))
                .forEach(folder -> {
                    Arrays.stream(folder.listFiles(File::isDirectory))
                            .filter(driveFolder -> driveFolder.getName().startsWith(UniversalTapeServiceEmulator.LIBRARY_DRIVE_FOLDER_START_WITH))
                            .forEach(drive -> {
                                // Example: with drive paths X_d0 and Y_d1 and both folders
                                // present, the map values are X and Y, two distinct libraries, so
                                // the check below throws. With only X_d0 present, the single value
                                // X must also equal the identifier's path.
                                if (identifier.getDrivePaths().contains(folder.getName() + "_" + drive.getName())) {
                                    mapDrives.put(folder.getName() + "_" + drive.getName(), folder.getName());
                                }
                            });
                });

        // Counts distinct owning library folders, not drives, so several drives of one library
        // pass this check.
        if (mapDrives.values().stream().collect(Collectors.toSet()).size() > 1)
            throw new TapeException("Drives selected does not belong to 1 library");
        // If no drive matched, a TapeException is thrown as well.
        if (mapDrives.isEmpty() || !identifier.getPath().equals(mapDrives.values().stream().collect(Collectors.toList()).get(0)))
            throw new TapeException("Drives does not belong to 1 library");

        // The path is built from the identifier rather than the folder found above, but the check
        // above has already required the two to match.
        return getTransporterFolderPath() + File.separatorChar + identifier.getPath() + File.separatorChar + UniversalTapeServiceEmulator.LIBRARY_METADATA_FILE;
    }

    private String getCartridgeFilePathInDrive(String drivePath) {

        return getComponentFilePathInDrive(drivePath, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
    }

    /**
     * Resolves a file inside a drive folder of this library, whichever library name prefixes the
     * drive path.
     */
    private String getComponentFilePathInDrive(String drivePath, String componentNameFile) {

        // Keeps the drive path from the first occurrence of the drive prefix, so a full library
        // path, an underscore and the drive folder reduce to the drive folder name. A path without
        // the prefix gives indexOf -1 and substring throws StringIndexOutOfBoundsException.
        String driveName = drivePath.substring(drivePath.indexOf(UniversalTapeServiceEmulator.LIBRARY_DRIVE_FOLDER_START_WITH));
        return getLibraryFolderPath() + File.separatorChar + driveName + File.separatorChar + componentNameFile;
    }

    private String getCartridgeFilePathInSlot(PluginTapeLibrarySlot slot) {

        return getComponentFilePathInSlot(slot, UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE);
    }

    private String getCartridgeEjectPathInSlot(PluginTapeLibrarySlot slot) {

        return getComponentFilePathInSlot(slot, UniversalTapeServiceEmulator.CARTRIDGE_EJECT_FILE);
    }

    /**
     * Anything that is not NORMAL_SLOT is treated as a mail slot, matching how getLibraryInfo
     * classifies slot folders.
     */
    private String getComponentFilePathInSlot(PluginTapeLibrarySlot slot, String component) {

        if (TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT == slot.getType())
            return getLibraryFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.LIBRARY_NORMAL_SLOT_FOLDER_START_WITH + slot.getIndex() + File.separatorChar + component;
        return getLibraryFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.LIBRARY_MAIL_SLOT_FOLDER_START_WITH + slot.getIndex() + File.separatorChar + component;
    }

    /**
     * Synchronized on the class, so the check and the add happen as one step and two callers
     * cannot both get true for the same drive. A false result means the caller must retry later;
     * nothing blocks here.
     */
    public static synchronized boolean lock(PluginTapeLibraryIdentifier library, PluginTapeDriveIdentifier drive) {

        // The key joins the library path and the drive path with an underscore; unlock must
        // receive identifiers with the same paths to release this entry.
        if (BUSY_DRIVES.contains(library.getPath() + "_" + drive.getPath())) {
            System.out.println("The drive: " + drive.getPath() + " in library: " + library.getPath() + " is busy, please wait");
            return false;
        } else {
            BUSY_DRIVES.add(library.getPath() + "_" + drive.getPath());
            return true;
        }
    }

    /**
     * Removes the key whether or not it was held or who locked it, so each successful lock should
     * be paired with exactly one unlock.
     */
    public static synchronized void unlock(PluginTapeLibraryIdentifier library, PluginTapeDriveIdentifier drive) {

        BUSY_DRIVES.remove(library.getPath() + "_" + drive.getPath());
        System.out.println("The drive: " + drive.getPath() + " in library: " + library.getPath() + " is available");
    }

    /**
     * Reads the cartridge file in the given drive without the transporter or library checks; the
     * throwaway instance exists only to reuse the path helpers.
     */
    public static UniversalTapeServiceEmulator.TapeCartridgeEmulator getBackups(PluginTapeLibraryBackupLocation libraryLocation) throws TapeException {

        UniversalTapeLibraryServiceEmulator newInstance = new UniversalTapeLibraryServiceEmulator(libraryLocation.getLibrary(), libraryLocation.getHostInfo());
        File cartridgeFile = new File(newInstance.getCartridgeFilePathInDrive(libraryLocation.getDrive().getPath()));
        UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridgeEmulator = null;
        try {
            // A drive with no cartridge file yields an empty TapeCartridgeEmulator rather than an
            // error or null.
            if (!cartridgeFile.exists()) return new UniversalTapeServiceEmulator.TapeCartridgeEmulator();
            cartridgeEmulator = gson.fromJson(FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8), UniversalTapeServiceEmulator.TapeCartridgeEmulator.class);
            return cartridgeEmulator;
        } catch (IOException e) {
            e.printStackTrace();
            throw new TapeException("Can not get backup");
        }
    }

    /**
     * Replaces the drive's cartridge file with the pretty-printed JSON of the given cartridge, so
     * whatever getBackups returned must be updated and passed back whole to keep its contents.
     */
    public static void updateBackup(PluginTapeLibraryBackupLocation libraryLocation, UniversalTapeServiceEmulator.TapeCartridgeEmulator backup) throws TapeException {

        UniversalTapeLibraryServiceEmulator newInstance = new UniversalTapeLibraryServiceEmulator(libraryLocation.getLibrary(), libraryLocation.getHostInfo());
        File cartridgeFile = new File(newInstance.getCartridgeFilePathInDrive(libraryLocation.getDrive().getPath()));
        try {
            // commons-io writeStringToFile creates missing parent folders and overwrites an
            // existing file.
            FileUtils.writeStringToFile(cartridgeFile, gson.toJson(backup), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            throw new TapeException("Can not update backup");
        }
    }

    /**
     * Manual harness that builds a library service through UniversalTapeServiceEmulator for a
     * fixed host and library and runs the slot-info test; the other test helpers are not called
     * from here.
     */
    public static void main(String[] args) throws Exception {

        TransporterHostInfo thHost = new TransporterHostInfo("192.168.1.111", "192.168.1.111", 1000,
                1000, 9999, 100, TransporterConstants.LOGGING_LEVEL.DEBUG, null, null, false, null, null, "", false, null);

        UniversalTapeServiceEmulator tapeService = new UniversalTapeServiceEmulator();
        GetTapeLibraryServiceRequest libraryServiceRequest = new GetTapeLibraryServiceRequest();
        PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier("67453fce-e58d-4ed1-a926-65b8ff174001", "library_1", Arrays.asList("drive_0", "drive_1"));
        libraryServiceRequest.setLibrary(libraryIdentifier);
        libraryServiceRequest.setHostInfo(thHost);
        // The library service comes from the tape service rather than this constructor, so the
        // test runs through whatever setup getTapeLibraryService applies.
        TapeLibraryService libraryService = tapeService.getTapeLibraryService(libraryServiceRequest);

        testGetSlotInfo(libraryService);
    }

    private static void testGetLibraryInfo(TapeLibraryService libraryService) throws TapeException {

        GetLibraryInfoRequest request = new GetLibraryInfoRequest();
        GetLibraryInfoResponse response = libraryService.getLibraryInfo(request);
        System.out.println(response);
    }

    private static void testGetDriveInfo(TapeLibraryService libraryService) throws TapeException {

        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(null, "drive_1");
        GetDriveInfoRequest request = new GetDriveInfoRequest(driveIdentifier);
        GetDriveInfoResponse response = libraryService.getDriveInfo(request);
        System.out.println(response);
    }

    private static void testGetSlotInfo(TapeLibraryService libraryService) throws TapeException {

        GetSlotInfoRequest request = new GetSlotInfoRequest(new PluginTapeLibrarySlot(0, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT));
        GetSlotInfoResponse response = libraryService.getSlotInfo(request);
        System.out.println(response);
    }

    private static void testChangeSlotCartridge(TapeLibraryService libraryService) throws TapeException {

        ChangeSlotRequest request = new ChangeSlotRequest(new PluginTapeLibrarySlot(2, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT), new PluginTapeLibrarySlot(0, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT));
        ChangeSlotResponse response = libraryService.changeSlot(request);
        System.out.println(response);
    }

    private static void testLoadCartridge(TapeLibraryService libraryService) throws TapeException {

        LoadCartridgeRequest request = new LoadCartridgeRequest(new PluginTapeLibrarySlot(0, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT), new PluginTapeDriveIdentifier(null, "drive_1"));
        LoadCartridgeResponse response = libraryService.loadCartridge(request);
        System.out.println(response);
    }

    private static void testUnloadCartridge(TapeLibraryService libraryService) throws TapeException {

        UnloadCartridgeRequest request = new UnloadCartridgeRequest(
                new PluginTapeCartridgeIdentifier().setUuid("4425923c-426b-44a8-b41e-449fc221ddc1"),
                new PluginTapeDriveIdentifier(null, "drive_0"),
                new PluginTapeLibrarySlot(1, TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT));
        UnloadCartridgeResponse response = libraryService.unloadCartridge(request);
        System.out.println(response);
    }

    private static void testScanCartridge(TapeLibraryService libraryService) throws TapeException {

        ScanCartridgeRequest request = new ScanCartridgeRequest("4425923c-426b-44a8-b41e-449fc221ddc2", new PluginTapeDriveIdentifier(null, "drive_1"));
        ScanCartridgeResponse response = libraryService.scanCartridge(request);
        System.out.println(response);
    }

    private static void testEraseCartridge(TapeLibraryService libraryService) throws TapeException {

        PluginTapeCartridgeIdentifier identifier = new PluginTapeCartridgeIdentifier().setUuid("4425923c-426b-44a8-b41e-449fc221ddc2");
        EraseCartridgeRequest request = new EraseCartridgeRequest(
                identifier,
                new PluginTapeDriveIdentifier(null, "drive_1"),
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK);
        EraseCartridgeResponse response = libraryService.eraseCartridge(request);
        System.out.println(response);
    }

    private static void testInitCartridge(TapeLibraryService libraryService) throws TapeException {

        String uuid = UUID.randomUUID().toString();
        InitializeCartridgeRequest request = new InitializeCartridgeRequest(
                new PluginTapeDriveIdentifier(null, "drive_1"),
                uuid,
                uuid,
                TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK,
                TapeConstants.TAPE_CARTRIDGE_COMPRESSION.DISABLED,
                1);
        InitializeCartridgeResponse response = libraryService.initializeCartridge(request);
        System.out.println(response);
    }

    private static void testDetachLibrary(TapeLibraryService libraryService) throws TapeException {

        DetachLibraryRequest request = new DetachLibraryRequest();
        DetachLibraryResponse response = libraryService.detach(request);
        System.out.println(response);
    }

    private static void testAttachLibrary(TapeLibraryService libraryService) throws TapeException {

        AttachLibraryRequest request = new AttachLibraryRequest();
        AttachLibraryResponse response = libraryService.attach(request);
        System.out.println(response);
    }
}
