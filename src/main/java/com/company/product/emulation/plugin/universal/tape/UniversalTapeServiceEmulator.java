/*
 * Serves tape device discovery for emulated transporters and hands out drive and library services,
 * all backed by folders and JSON files under the temporary directory. listDevices is the only call
 * that creates a transporter's folder. It must therefore run for a host before getTapeDriveService
 * or getTapeLibraryService will succeed for that host. The public static helpers take the path of
 * a cartridge file in a drive or slot folder, and read, erase, initialize or compare the cartridge
 * stored there. Every file is written and read through one Gson instance that keeps backup object
 * subtypes, and file failures surface as TapeException with TAPE_DEVICE_IO_ERROR.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.TapeService;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.call.GetTapeLibraryServiceRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesRequest;
import com.company.product.api.plugin.features.tape.call.ListDevicesResponse;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.generic.repository.model.GenericPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Tape devices emulated on the local file system. Each transporter has a folder under the tape
 * emulator folder; in it a standalone drive is a folder holding the drive metadata file, and a
 * library is a folder named with the library prefix that holds the library metadata file, a folder
 * per drive and a folder per slot. A cartridge is the cartridge metadata file in the drive or slot
 * folder where it sits: the cartridge header and the backup objects written on it, as JSON.
 * Moving, ejecting, erasing and writing a cartridge change those files, so the devices answer from
 * what was done to them. A transporter seen for the first time gets one standalone drive and one
 * library, with blank cartridges.
 */
public class UniversalTapeServiceEmulator implements TapeService {

    /**
     * The drive metadata file marks a folder as a standalone drive when listDevices scans the
     * transporter folder.
     */
    public static final String ST_DRIVE_METADATA_FILE = "drive.json";
    /**
     * Counts as a library only inside a folder whose name starts with the library prefix.
     */
    public static final String LIBRARY_METADATA_FILE = "library.json";
    /**
     * Present in a drive or slot folder only while a cartridge sits there; readCartridge treats
     * its absence as an empty device.
     */
    public static final String CARTRIDGE_METADATA_FILE = "cartridge.json";
    public static final String CARTRIDGE_EJECT_FILE = "cartridge.ejected.json";
    /**
     * listDevices skips any folder with this prefix, so renaming a device folder hides it without
     * deleting it.
     */
    public static final String DETACHED_FOLDER_START_WITH = "detached_";
    public static final String LIBRARY_FOLDER_START_WITH = "library_";
    public static final String LIBRARY_DRIVE_FOLDER_START_WITH = "drive_";
    public static final String LIBRARY_SLOT_FOLDER_START_WITH = "slot_";
    /**
     * Both slot prefixes begin with the slot prefix, so a check for the slot prefix covers normal
     * and mail slots alike.
     */
    public static final String LIBRARY_NORMAL_SLOT_FOLDER_START_WITH = LIBRARY_SLOT_FOLDER_START_WITH + "normal_";
    public static final String LIBRARY_MAIL_SLOT_FOLDER_START_WITH = LIBRARY_SLOT_FOLDER_START_WITH + "mail_";

    /**
     * Joined under java.io.tmpdir by getTapeEmulatorFolder, followed by one folder per host.
     */
    private static final String TAPE_EMULATOR_FOLDER = "ProductTapeEmulator";
    /**
     * Given to each blank cartridge as both its capacity and its free space. Erase and initialize
     * reset free space back to the capacity.
     */
    private static final long DEFAULT_CARTRIDGE_CAPACITY = 2_500_000_000_000L;
    /**
     * Library drive folders are numbered from 0, so the defaults give drive_0 and drive_1,
     * slot_normal_0 to slot_normal_4, and slot_mail_0.
     */
    private static final int DEFAULT_LIBRARY_DRIVES = 2;
    private static final int DEFAULT_LIBRARY_NORMAL_SLOTS = 5;
    private static final int DEFAULT_LIBRARY_MAIL_SLOTS = 1;

    /**
     * Backup objects are written with a "hypervisor" field naming their subtype, as the drive and
     * library emulators write them.
     */
    private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> pboFactory = RuntimeTypeAdapterFactory
            .of(AbstractPluginBackupObject.class, "hypervisor")
            .registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
            .registerSubtype(VcloudPluginBackupObject.class, PluginConstants.HV_TYPE.VCLOUD.toString())
            .registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
            .registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
            .registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString())
            .registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
            .registerSubtype(Office365PluginBackupObject.class, PluginConstants.HV_TYPE.OFFICE365.toString())
            .registerSubtype(NasPluginBackupObject.class, PluginConstants.HV_TYPE.NAS.toString())
            .registerSubtype(GenericPluginBackupObject.class, PluginConstants.HV_TYPE.NONE.toString());

    /**
     * Gson instances are thread-safe, so one static instance serves every read and write here. The
     * registered factory lets the backup object lists round-trip with their subtypes.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer()
            .setPrettyPrinting()
            .registerTypeAdapterFactory(pboFactory)
            .create();

    /**
     * A cartridge as it is stored: its header and the backup objects written on it.
     */
    public static class TapeCartridgeEmulator {

        /**
         * The header can be null in a stored file; readers such as getCurrentCartridgeEmulator
         * treat that the same as an empty device.
         */
        private PluginTapeCartridge cartridge;
        private List<AbstractPluginBackupObject> backupObjects;

        /**
         * The list starts empty, so a cartridge file that has no backupObjects field reads back
         * with an empty list.
         */
        public TapeCartridgeEmulator() {
            this.backupObjects = new ArrayList<>();
        }

        public TapeCartridgeEmulator(PluginTapeCartridge cartridge, List<AbstractPluginBackupObject> backupObjects) {
            this.cartridge = cartridge;
            // The given list is kept as is, not copied. The caller and this object therefore share
            // it.
            this.backupObjects = backupObjects == null ? new ArrayList<>() : backupObjects;
        }

        public PluginTapeCartridge getCartridge() {
            return cartridge;
        }

        public TapeCartridgeEmulator setCartridge(PluginTapeCartridge cartridge) {
            this.cartridge = cartridge;
            return this;
        }

        public List<AbstractPluginBackupObject> getBackupObjects() {
            // setBackupObjects(null) or a file storing null can leave the field null, so the list
            // is created on demand here.
            if (backupObjects == null) {
                backupObjects = new ArrayList<>();
            }
            return backupObjects;
        }

        public TapeCartridgeEmulator setBackupObjects(List<AbstractPluginBackupObject> backupObjects) {
            this.backupObjects = backupObjects;
            return this;
        }
    }

    /**
     * Lists the standalone drives and libraries in the transporter's folder. Detached devices are
     * left out. The folder and its default devices are made on the first listing for a transporter.
     */
    @Override
    public ListDevicesResponse listDevices(ListDevicesRequest request) throws TapeException {
        TransporterHostInfo hostInfo = request.getHostInfo();
        // A missing host is refused before any path is built; getTapeEmulatorFolder would fail on
        // a null host.
        if (hostInfo == null || hostInfo.getHost() == null) {
            throw new TapeException("No transporter found").setReason(TapeConstants.REASON.TRANSPORTER_UNAVAILABLE);
        }
        File transporterFolder = new File(getTapeEmulatorFolder(hostInfo.getHost()));
        try {
            // Only a missing folder brings in the defaults. An existing folder is listed as it
            // stands, even if empty, so deleted devices are not recreated.
            if (!transporterFolder.exists()) {
                createDefaultDevices(transporterFolder);
            }
            List<PluginTapeStandaloneDrive> drives = new ArrayList<>();
            List<PluginTapeLibrary> libraries = new ArrayList<>();
            // listFiles returns null when the path can't be listed, for example when it is a plain
            // file. That gives an empty response rather than an error.
            File[] deviceFolders = transporterFolder.listFiles(File::isDirectory);
            if (deviceFolders != null) {
                // Sorting by name keeps the order stable between calls; with the defaults,
                // library_1 is listed before stdrive_1.
                Arrays.sort(deviceFolders);
                for (File deviceFolder : deviceFolders) {
                    if (deviceFolder.getName().startsWith(DETACHED_FOLDER_START_WITH)) {
                        continue;
                    }
                    File libraryFile = new File(deviceFolder, LIBRARY_METADATA_FILE);
                    File driveFile = new File(deviceFolder, ST_DRIVE_METADATA_FILE);
                    // A library-prefixed folder without its library file falls through to the
                    // drive check. A folder with neither file is skipped.
                    if (deviceFolder.getName().startsWith(LIBRARY_FOLDER_START_WITH) && libraryFile.isFile()) {
                        libraries.add(gson.fromJson(FileUtils.readFileToString(libraryFile, StandardCharsets.UTF_8), PluginTapeLibrary.class));
                    } else if (driveFile.isFile()) {
                        drives.add(gson.fromJson(FileUtils.readFileToString(driveFile, StandardCharsets.UTF_8), PluginTapeStandaloneDrive.class));
                    }
                }
            }
            return new ListDevicesResponse(drives, libraries);
        } catch (IOException e) {
            // Only read failures are mapped here; the device lists are built fully or not returned
            // at all.
            throw new TapeException(e).setReason(TapeConstants.REASON.TAPE_DEVICE_IO_ERROR);
        }
    }

    @Override
    public TapeDriveService getTapeDriveService(GetTapeDriveServiceRequest request) throws TapeException {
        // Only checks that the host's folder exists; the drive named in the request is not looked
        // up here.
        checkTransporter(request.getHostInfo());
        return new UniversalTapeDriveServiceEmulator(request.getDrive(), request.getHostInfo());
    }

    @Override
    public TapeLibraryService getTapeLibraryService(GetTapeLibraryServiceRequest request) throws TapeException {
        // Same host check as for drives; the library in the request is passed on as given.
        checkTransporter(request.getHostInfo());
        return new UniversalTapeLibraryServiceEmulator(request.getLibrary(), request.getHostInfo());
    }

    private static void checkTransporter(TransporterHostInfo hostInfo) throws TapeException {
        // Unlike listDevices, this never creates the folder, so a host that was never listed fails
        // with TRANSPORTER_UNAVAILABLE.
        if (hostInfo == null || hostInfo.getHost() == null || !new File(getTapeEmulatorFolder(hostInfo.getHost())).isDirectory()) {
            throw new TapeException("No transporter found").setReason(TapeConstants.REASON.TRANSPORTER_UNAVAILABLE);
        }
    }

    /**
     * The folder of the devices of the transporter on the given host, under the temporary
     * directory.
     */
    public static String getTapeEmulatorFolder(String host) {
        // Colons, slashes and backslashes in the host become underscores, so one host is always a
        // single folder level. For example, fe80::1 becomes fe80__1 under
        // tmpdir/ProductTapeEmulator.
        return System.getProperty("java.io.tmpdir") + File.separatorChar + TAPE_EMULATOR_FOLDER + File.separatorChar
                + host.replaceAll("[:/\\\\]", "_");
    }

    /**
     * The header of the cartridge stored at the path, or null when no cartridge is there.
     */
    public static PluginTapeCartridge getCartridgeInfo(String cartridgeFilePath) throws TapeException {
        // Unlike getCurrentCartridgeEmulator, an empty device is not an error here. A stored file
        // without a header also gives null.
        TapeCartridgeEmulator emulator = readCartridge(cartridgeFilePath);
        return emulator == null ? null : emulator.getCartridge();
    }

    /**
     * The cartridge stored at the path; an empty device fails with TAPE_DRIVE_EMPTY, naming the
     * device of the given kind and path.
     */
    public static TapeCartridgeEmulator getCurrentCartridgeEmulator(String cartridgeFilePath, String deviceKind, String devicePath)
            throws TapeException {
        // Fails in both cases: a missing or empty file, and a file whose header is null.
        TapeCartridgeEmulator emulator = readCartridge(cartridgeFilePath);
        if (emulator == null || emulator.getCartridge() == null) {
            throw new TapeException("No cartridge in the " + deviceKind + " " + devicePath).setReason(TapeConstants.REASON.TAPE_DRIVE_EMPTY);
        }
        return emulator;
    }

    /**
     * EMPTY when no backup object is written on the cartridge, NOT_EMPTY otherwise.
     */
    public static TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE getSupportedContentState(Collection<AbstractPluginBackupObject> backupObjects) {
        // Null counts as empty, so a cartridge whose list was never set reports EMPTY.
        if (backupObjects == null || backupObjects.isEmpty()) {
            return TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE.EMPTY;
        }
        return TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE.NOT_EMPTY;
    }

    public static boolean isCartridgeTheSame(String cartridgeUuid, String otherCartridgeUuid) {
        // Plain null-safe equality, so two null UUIDs count as the same cartridge.
        return Objects.equals(cartridgeUuid, otherCartridgeUuid);
    }

    /**
     * Cartridges are the same when their UUIDs are equal; when either has no UUID yet, as a blank
     * cartridge has not, their barcodes decide.
     */
    public static boolean isCartridgeTheSame(PluginTapeCartridgeIdentifier cartridge, PluginTapeCartridgeIdentifier other) {
        // Two nulls are the same; a null on one side only is not.
        if (cartridge == null || other == null) {
            return cartridge == other;
        }
        if (cartridge.getUuid() != null && other.getUuid() != null) {
            return cartridge.getUuid().equals(other.getUuid());
        }
        if (cartridge.getBarcode() != null && other.getBarcode() != null) {
            // For example, a blank cartridge with barcode ST0001 and no UUID matches a request
            // naming ST0001, whatever UUID the request carries.
            return cartridge.getBarcode().equals(other.getBarcode());
        }
        // Reached when a UUID and a barcode are each missing somewhere. The result is true only
        // when both UUIDs are null.
        return Objects.equals(cartridge.getUuid(), other.getUuid());
    }

    /**
     * Erases the given cartridge stored at the path: its backup objects and its UUIDs are dropped
     * and its whole capacity is free again. The barcode and label stay, as they are on the
     * cartridge's case. The request must name the cartridge that is there.
     */
    public static void eraseCartridge(PluginTapeCartridge cartridge, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType,
                                      String cartridgeFilePath, PluginTapeCartridgeIdentifier identifier) throws TapeException {
        // A null identifier skips the check. A cartridge with no identifier never matches a
        // non-null one, so it is refused.
        if (identifier != null && !isCartridgeTheSame(cartridge.getIdentifier(), identifier)) {
            throw new TapeException("Cartridge is not the same. Please refresh device").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
        }
        // Both checks run before anything is written, so a refused cartridge's file stays as it
        // was.
        if (cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY
                || cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.WORM) {
            throw new TapeException("Cartridge is write protected").setReason(TapeConstants.REASON.ACCESS_DENIED);
        }
        // The existing identifier object is reused, so barcode and label carry over. A cartridge
        // without one gets a fresh, empty identifier.
        PluginTapeCartridgeIdentifier erasedIdentifier = cartridge.getIdentifier() == null ? new PluginTapeCartridgeIdentifier() : cartridge.getIdentifier();
        erasedIdentifier.setUuid(null).setPreviousUuid(null);
        // The header passed in is changed in place, so the caller's object shows the erased state
        // as well.
        cartridge.setIdentifier(erasedIdentifier)
                .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.EMPTY)
                .setSupportedState(TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE.EMPTY)
                .setFreeSpace(cartridge.getCapacity());
        // The header written is the one passed in, not one read from the path. The new empty list
        // replaces whatever backup objects the file held.
        writeCartridge(cartridgeFilePath, new TapeCartridgeEmulator(cartridge, new ArrayList<>()));
    }

    /**
     * Writes a new header on the cartridge stored at the path, with the given UUID and the UUID of
     * the cartridge it follows. Whatever was written on it before is gone.
     */
    public static void initializeCartridge(String cartridgeFilePath, String cartridgeUuid, String previousCartridgeUuid) throws TapeException {
        // Reads the stored cartridge first, so an empty drive or slot fails with TAPE_DRIVE_EMPTY,
        // naming the file path as the device.
        TapeCartridgeEmulator emulator = getCurrentCartridgeEmulator(cartridgeFilePath, "cartridge file", cartridgeFilePath);
        PluginTapeCartridge cartridge = emulator.getCartridge();
        // Checked before any write, so a refused cartridge's file is left untouched.
        if (cartridge.getAccessType() == TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY) {
            throw new TapeException("Cartridge is write protected").setReason(TapeConstants.REASON.ACCESS_DENIED);
        }
        PluginTapeCartridgeIdentifier identifier = cartridge.getIdentifier() == null ? new PluginTapeCartridgeIdentifier() : cartridge.getIdentifier();
        identifier.setUuid(cartridgeUuid).setPreviousUuid(previousCartridgeUuid);
        // Content becomes SUPPORTED, with state EMPTY until backup objects are written, whereas an
        // erase sets content back to EMPTY. Free space returns to the full capacity.
        cartridge.setIdentifier(identifier)
                .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED)
                .setSupportedState(TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE.EMPTY)
                .setFreeSpace(cartridge.getCapacity());
        writeCartridge(cartridgeFilePath, new TapeCartridgeEmulator(cartridge, new ArrayList<>()));
    }

    private static TapeCartridgeEmulator readCartridge(String cartridgeFilePath) throws TapeException {
        File cartridgeFile = new File(cartridgeFilePath);
        // isFile is false for a missing path or a folder, so both read as no cartridge rather than
        // as an error.
        if (!cartridgeFile.isFile()) {
            return null;
        }
        try {
            // An empty file gives null from Gson, so it too reads as no cartridge.
            return gson.fromJson(FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8), TapeCartridgeEmulator.class);
        } catch (IOException e) {
            throw new TapeException(e).setReason(TapeConstants.REASON.TAPE_DEVICE_IO_ERROR);
        }
    }

    private static void writeCartridge(String cartridgeFilePath, TapeCartridgeEmulator emulator) throws TapeException {
        try {
            // The whole file is replaced. FileUtils creates any missing parent folders, which is
            // how drive and slot folders come into being on the first write.
            FileUtils.writeStringToFile(new File(cartridgeFilePath), gson.toJson(emulator), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new TapeException(e).setReason(TapeConstants.REASON.TAPE_DEVICE_IO_ERROR);
        }
    }

    /**
     * One standalone drive holding a blank cartridge, and one library with two empty drives, five
     * normal slots holding blank cartridges and an empty mail slot.
     */
    private static void createDefaultDevices(File transporterFolder) throws IOException, TapeException {
        // The folder name has no library prefix, so listDevices reads it as a standalone drive.
        File driveFolder = new File(transporterFolder, "stdrive_1");
        PluginTapeStandaloneDrive drive = new PluginTapeStandaloneDrive()
                .setIdentifier(new PluginTapeDriveIdentifier(UUID.randomUUID().toString(), driveFolder.getName()))
                .setName("Emulated tape drive 1")
                .setSerialNumber(serialNumber())
                .setScsiAddress("0:0:1:0");
        // Writing this file also creates the transporter and drive folders through FileUtils.
        FileUtils.writeStringToFile(new File(driveFolder, ST_DRIVE_METADATA_FILE), gson.toJson(drive), StandardCharsets.UTF_8);
        // The drive starts loaded with a blank cartridge whose barcode is ST0001.
        writeCartridge(new File(driveFolder, CARTRIDGE_METADATA_FILE).getPath(), blankCartridge("ST0001"));

        String libraryName = LIBRARY_FOLDER_START_WITH + "1";
        File libraryFolder = new File(transporterFolder, libraryName);
        List<String> drivePaths = new ArrayList<>();
        List<PluginTapeStandaloneDrive> libraryDrives = new ArrayList<>();
        for (int i = 0; i < DEFAULT_LIBRARY_DRIVES; i++) {
            String driveName = LIBRARY_DRIVE_FOLDER_START_WITH + i;
            // Library drive folders get no cartridge file, so they start empty. On the first pass
            // mkdirs also creates the library folder. It returns false if the folder already
            // exists, which surfaces here as an IOException.
            if (!new File(libraryFolder, driveName).mkdirs()) {
                throw new IOException("Cannot create " + driveName + " in " + libraryFolder);
            }
            // For example, i = 0 gives library_1_drive_0. The same path and index go into the
            // drive identifier and into the library's list of drive paths.
            String drivePath = libraryName + "_" + driveName;
            drivePaths.add(drivePath);
            libraryDrives.add(new PluginTapeStandaloneDrive()
                    .setIdentifier(new PluginTapeDriveIdentifier(UUID.randomUUID().toString(), drivePath, i))
                    .setName("Emulated library drive " + i)
                    .setSerialNumber(serialNumber())
                    .setScsiAddress("0:0:2:" + (i + 1)));
        }
        for (int i = 0; i < DEFAULT_LIBRARY_NORMAL_SLOTS; i++) {
            File slotFolder = new File(libraryFolder, LIBRARY_NORMAL_SLOT_FOLDER_START_WITH + i);
            // Gives barcodes Lib5000 to Lib5004 in slot_normal_0 to slot_normal_4. Writing each
            // cartridge creates its slot folder.
            writeCartridge(new File(slotFolder, CARTRIDGE_METADATA_FILE).getPath(), blankCartridge("Lib500" + i));
        }
        for (int i = 0; i < DEFAULT_LIBRARY_MAIL_SLOTS; i++) {
            File slotFolder = new File(libraryFolder, LIBRARY_MAIL_SLOT_FOLDER_START_WITH + i);
            // A mail slot holds no cartridge file, so its folder has to be made explicitly.
            if (!slotFolder.mkdirs()) {
                throw new IOException("Cannot create " + slotFolder);
            }
        }
        PluginTapeLibrary library = new PluginTapeLibrary()
                .setIdentifier(new PluginTapeLibraryIdentifier(UUID.randomUUID().toString(), libraryName, drivePaths))
                .setName("Emulated tape library 1")
                .setSerialNumber(serialNumber())
                .setScsiAddress("0:0:2:0")
                .setDrives(libraryDrives);
        // listDevices recognizes the library by this file together with the library prefix on its
        // folder name.
        FileUtils.writeStringToFile(new File(libraryFolder, LIBRARY_METADATA_FILE), gson.toJson(library), StandardCharsets.UTF_8);
    }

    private static TapeCartridgeEmulator blankCartridge(String barcode) {
        // No UUID is set, so isCartridgeTheSame matches a blank cartridge by barcode until it is
        // initialized. The label repeats the barcode.
        PluginTapeCartridge cartridge = new PluginTapeCartridge()
                .setIdentifier(new PluginTapeCartridgeIdentifier().setBarcode(barcode).setLabel(barcode))
                .setAccessType(TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW)
                .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.EMPTY)
                .setSupportedState(TapeConstants.TAPE_CARTRIDGE_SUPPORTED_STATE.EMPTY)
                .setCapacity(DEFAULT_CARTRIDGE_CAPACITY)
                .setFreeSpace(DEFAULT_CARTRIDGE_CAPACITY);
        return new TapeCartridgeEmulator(cartridge, new ArrayList<>());
    }

    private static String serialNumber() {
        // The first ten hex characters of a random UUID, upper-cased, for example 3F2A9C0B1D.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase();
    }
}
