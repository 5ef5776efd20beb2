/*
 * Emulates a standalone tape drive on the local file system. Each drive is a folder under a
 * per-host emulator folder and holds JSON metadata for the drive and the loaded cartridge. Attach,
 * detach and eject are simulated by renaming that folder or the cartridge file, and each operation
 * sleeps to mimic hardware latency. Every instance operation first checks the transporter folder
 * and drive metadata, then hands cartridge parsing, erasing and initializing to
 * UniversalTapeServiceEmulator. Static lock/unlock track busy drives in a process-wide set, and
 * static getBackups/updateBackup read and rewrite a drive location's cartridge file without an
 * existing instance.
 */
package com.company.product.emulation.plugin.universal.tape;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.GetTapeDriveServiceRequest;
import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.AttachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveRequest;
import com.company.product.api.plugin.features.tape.drive.call.DetachDriveResponse;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EjectCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.EraseCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.InitializeCartridgeResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator.TapeCartridgeEmulator;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class UniversalTapeDriveServiceEmulator implements TapeDriveService {
	/**
	 * Chooses the backup-object subclass from the JSON "hypervisor" field, whose values are the
	 * HV_TYPE enum strings registered here.
	 */
	private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> pboFactory = RuntimeTypeAdapterFactory
			.of(AbstractPluginBackupObject.class, "hypervisor")
			.registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
			.registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
			.registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
			.registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
			.registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString());

	/**
	 * Pretty-printing serializer built on the project's base builder with the polymorphic factory;
	 * it is shared by all instances and by the static helpers.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer()
			.setPrettyPrinting()
			.registerTypeAdapterFactory(pboFactory)
			.create();
	
	/**
	 * Keyed by identifier path alone, so two drives with the same path on different hosts share
	 * one lock entry.
	 */
	private static final Set<String> BUSY_DRIVES = Collections.synchronizedSet(new HashSet<>(5));
	
	/**
	 * The identifier path names the drive folder inside the transporter folder.
	 */
	private PluginTapeDriveIdentifier identifier;
	/**
	 * A null host makes checkTransporter fail, but the path helpers dereference it directly and
	 * would throw NullPointerException instead.
	 */
	private TransporterHostInfo hostInfo;
	
	public UniversalTapeDriveServiceEmulator(PluginTapeDriveIdentifier identifier, TransporterHostInfo hostInfo) {
		super();
		this.identifier = identifier;
		this.hostInfo = hostInfo;
	}

	@Override
	public GetDriveInfoResponse getDriveInfo(GetDriveInfoRequest request) throws TapeException {
		try {
			// Validates the transporter and drive first, then reads the cartridge from the drive
			// folder's cartridge file.
			PluginTapeStandaloneDrive drive = checkAndGetCurrentDriveInfo();
			PluginTapeCartridge cartridge = UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePath());
			TimeUnit.SECONDS.sleep(2);
			return new GetDriveInfoResponse(drive, cartridge);
		} catch (Throwable t) {
			// Any failure, including an interrupted sleep or an existing TapeException, is wrapped
			// in a new TapeException rather than rethrown.
			throw new TapeException(t);
		}
	}

	@Override
	public EjectCartridgeResponse ejectCartridge(EjectCartridgeRequest request) throws TapeException {
		try {
			TapeCartridgeEmulator tapeCartridgeEmulator = checkAndGetCurrentCartridgeEmulator();
			// Ejecting only proceeds when the loaded cartridge's UUID equals the requested one; a
			// null loaded UUID throws NullPointerException, which is then wrapped.
			if (!tapeCartridgeEmulator.getCartridge().getIdentifier().getUuid().equals(request.getCartridge().getUuid())) {
				throw new TapeException("Cartridge is not the same");
			}
			File cartridgeFile = new File(getCartridgeFilePath());
			File cartridgeEjectFile = new File(getCartridgeEjectFilePath(null));
			// Finds the first unused eject name, so earlier ejects are kept. For example, if the
			// plain name and "1"+name both exist, the cartridge file becomes "2"+name.
			int i = 0;
			while (cartridgeEjectFile.exists()) {
				i++;
				cartridgeEjectFile = new File(getCartridgeEjectFilePath(i));
			}
			// Moving the file takes it off the cartridge path, so the drive folder no longer holds
			// cartridge metadata under that name.
			cartridgeFile.renameTo(cartridgeEjectFile);
			TimeUnit.SECONDS.sleep(5);
			return new EjectCartridgeResponse();
		} catch (Throwable t) {
			throw new TapeException(t);
		}
	}

	@Override
	public ScanCartridgeResponse scanCartridge(ScanCartridgeRequest request) throws TapeException {
		try {
			// Check cartridge
			TapeCartridgeEmulator tapeCartridgeEmulator = checkAndGetCurrentCartridgeEmulator();
			// Compared through the service helper rather than equals, unlike in ejectCartridge.
			if (!UniversalTapeServiceEmulator.isCartridgeTheSame(tapeCartridgeEmulator.getCartridge().getIdentifier().getUuid(), request.getCartridgeUuid())) {
				throw new TapeException("Cartridge is not the same. Please refresh device");
			}
			// sleep to simulate cartridge scan
			for (int i = 0; i <=1; i++) {
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (Throwable t) {
					// An interrupted sleep becomes a reasoned TapeException with GENERIC_ERROR.
					throw new TapeException().setReason(TapeConstants.REASON.GENERIC_ERROR);
				}
				if (request.isStop()) {
					return null;
				}
			}
			// The supported state is recomputed from the cartridge's backup objects on every scan
			// and set on the cartridge object that is returned.
			tapeCartridgeEmulator.getCartridge().setSupportedState(UniversalTapeServiceEmulator.getSupportedContentState(tapeCartridgeEmulator.getBackupObjects()));
			return new ScanCartridgeResponse(tapeCartridgeEmulator.getCartridge(), tapeCartridgeEmulator.getBackupObjects());
		} catch (Throwable t) {
			// Rethrown unchanged, so unlike the other operations, scan errors reach the caller
			// unwrapped.
			throw t;
		}
	}

	@Override
	public EraseCartridgeResponse eraseCartridge(EraseCartridgeRequest request) throws TapeException {
		// These checks sit outside any try block, so their TapeExceptions propagate directly with
		// their original reasons.
		TapeCartridgeEmulator tapeCartridgeEmulator = checkAndGetCurrentCartridgeEmulator();
		String cartridgeFilePath = getCartridgeFilePath();
		PluginTapeCartridgeIdentifier identifier = request.getCartridge();
		UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePath());
		UniversalTapeServiceEmulator.eraseCartridge(tapeCartridgeEmulator.getCartridge(), request.getEraseType(), cartridgeFilePath, identifier);
		try {
			TimeUnit.SECONDS.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return new EraseCartridgeResponse();
	}

	@Override
	public InitializeCartridgeResponse initializeCartridge(InitializeCartridgeRequest request) throws TapeException {
		checkAndGetCurrentCartridgeEmulator();
		UniversalTapeServiceEmulator.getCartridgeInfo(getCartridgeFilePath());
		// Only the new and previous cartridge UUIDs are passed on; the request's other settings
		// are not used here.
		UniversalTapeServiceEmulator.initializeCartridge(getCartridgeFilePath(), request.getCartridgeUuid(), request.getPreviousCartridgeUuid());
		try {
			TimeUnit.SECONDS.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return new InitializeCartridgeResponse();
	}

	@Override
	public AttachDriveResponse attach(AttachDriveRequest request) throws TapeException {
		try {
			File driveDetachedFolder = new File(getDriveDetachedFolderPath());
			File driveFolder = new File(getDriveFolderPath());
			// If the drive folder already exists, the drive counts as attached and no rename
			// happens. Otherwise the detached folder must exist and is renamed back to the drive
			// folder name.
			if (!driveFolder.exists()) {
				if (!driveDetachedFolder.exists()) {
					driveFolder = new File(getDriveDetachedFolderPath());
				}
				if (!driveDetachedFolder.exists()) {
					throw new TapeException("No drive found");
				}
				driveDetachedFolder.renameTo(driveFolder);
			}
			// Drive info is re-read after attaching, and its failures arrive here already wrapped.
			GetDriveInfoResponse infoResponse = getDriveInfo(new GetDriveInfoRequest());
			TimeUnit.SECONDS.sleep(5);
			return new AttachDriveResponse(infoResponse.getDrive(), infoResponse.getCartridge());
		} catch (Throwable t) {
			if (t instanceof TapeException) {
				// Copies the reason of a caught TapeException onto the new wrapper so callers
				// still see the original reason.
				throw new TapeException(t).setReason(((TapeException)t).getReason());
			}
			throw new TapeException(t);
		}
	}

	@Override
	public DetachDriveResponse detach(DetachDriveRequest request) throws TapeException {
		try {
			File driveDetachedFolder = new File(getDriveDetachedFolderPath());
			// Detaching fails whenever the detached folder exists, even if the drive folder exists
			// too. Otherwise the drive folder is renamed to its detached name.
			if (driveDetachedFolder.exists()) {
				throw new TapeException("Drive has detached already");
			}
			File driveFolder = new File(getDriveFolderPath());
			if (!driveFolder.exists()) {
				throw new TapeException("No drive found");
			}
			driveFolder.renameTo(driveDetachedFolder);
			TimeUnit.SECONDS.sleep(5);
			return new DetachDriveResponse();
		} catch (Throwable t) {
			throw new TapeException(t);
		}
	}
	
	/**
	 * A null host and a missing or non-directory emulator folder both report "No transporter
	 * found".
	 */
	private void checkTransporter() throws TapeException {
		if (hostInfo == null) {
			throw new TapeException("No transporter found");
		}
		File thFolder = new File(getTransporterFolderPath());
		if (!thFolder.exists() || !thFolder.isDirectory()) {
			throw new TapeException("No transporter found");
		}
	}
	
	private PluginTapeStandaloneDrive checkAndGetCurrentDriveInfo() throws TapeException {
		checkTransporter();
		String stDrivePath = getDriveFilePath();
		File stDriveMetadata = new File(stDrivePath);
		// The drive metadata must be an existing regular file; a directory at that path counts as
		// no drive.
		if (!stDriveMetadata.exists() || !stDriveMetadata.isFile()) {
			throw new TapeException("No drive found");
		}
		PluginTapeStandaloneDrive drive = null;
		try {
			// Gson returns null for empty content, so an empty metadata file yields a null drive
			// rather than an exception.
			drive = gson.fromJson(FileUtils.readFileToString(stDriveMetadata, StandardCharsets.UTF_8),
					PluginTapeStandaloneDrive.class);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TapeException("Can not get drive info");
		}
		return drive;
	}
	
	private TapeCartridgeEmulator checkAndGetCurrentCartridgeEmulator() throws TapeException {
		// Called only for its checks; the parsed drive is discarded before the cartridge emulator
		// is looked up.
		checkAndGetCurrentDriveInfo();
		return UniversalTapeServiceEmulator.getCurrentCartridgeEmulator(getCartridgeFilePath(), "drive", getDriveFilePath());
	}
	
	private String getTransporterFolderPath() {
		return UniversalTapeServiceEmulator.getTapeEmulatorFolder(hostInfo.getHost());
	}

	private String getDriveFolderPath() {
		// Layout example: for identifier path stdrive_1 the drive folder is <host emulator
		// folder>/stdrive_1, and its detached form carries the detached prefix before stdrive_1.
		return getTransporterFolderPath() + File.separatorChar + identifier.getPath();
	}

	private String getDriveDetachedFolderPath() {
		return getTransporterFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.DETACHED_FOLDER_START_WITH  + identifier.getPath();
	}
	
	private String getDriveFilePath() {
		return getDriveFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.ST_DRIVE_METADATA_FILE;
	}

	private String getCartridgeFilePath() {
		return getDriveFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.CARTRIDGE_METADATA_FILE;
	}

	private String getCartridgeEjectFilePath(Integer index) {
		if (index == null) {
			return getDriveFolderPath() + File.separatorChar + UniversalTapeServiceEmulator.CARTRIDGE_EJECT_FILE ;
		}
		// The index is prepended to the file name inside the same folder; index 2 gives <drive
		// folder>/2 followed by the eject file name.
		return getDriveFolderPath() + File.separatorChar + index + UniversalTapeServiceEmulator.CARTRIDGE_EJECT_FILE ;
	}
	
	/**
	 * Synchronized check-then-add. It returns false at once instead of waiting, and each
	 * successful lock must later be released with unlock for the same path.
	 */
	public static synchronized boolean lock(PluginTapeDriveIdentifier drive) {
		if (BUSY_DRIVES.contains(drive.getPath())) {
			System.out.println("The drive: " + drive.getPath() + " is busy, please wait");
			return false;
		}
		BUSY_DRIVES.add(drive.getPath());
		return true;
	}
	
	/**
	 * Removes the path no matter who locked it; unlocking a drive that is not busy leaves the set
	 * unchanged.
	 */
	public static synchronized void unlock(PluginTapeDriveIdentifier drive) {
		BUSY_DRIVES.remove(drive.getPath());
		System.out.println("The drive: " + drive.getPath() + " is available");
	}
	
	/**
	 * A throwaway instance is built only to compute the cartridge path. A missing cartridge file
	 * gives an empty emulator instead of an error, while an empty file gives null.
	 */
	public static TapeCartridgeEmulator getBackups(PluginTapeStandaloneDriveBackupLocation driveLocation) throws TapeException {
		UniversalTapeDriveServiceEmulator newInstance = new UniversalTapeDriveServiceEmulator(driveLocation.getDrive(), driveLocation.getHostInfo());
		File cartridgeFile = new File(newInstance.getCartridgeFilePath());
		TapeCartridgeEmulator tapeCartridgeEmulator = null;
		try {
			if (!cartridgeFile.exists()) {
				return new TapeCartridgeEmulator();
			}
			tapeCartridgeEmulator = gson.fromJson(FileUtils.readFileToString(cartridgeFile, StandardCharsets.UTF_8), TapeCartridgeEmulator.class);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TapeException("Can not get backup");
		} 
		return tapeCartridgeEmulator;
	}
	
	/**
	 * Overwrites the whole cartridge file with the serialized emulator, replacing any previous
	 * content.
	 */
	public static void updateBackup(PluginTapeStandaloneDriveBackupLocation driveLocation, TapeCartridgeEmulator tapeCartridgeEmulator) throws TapeException {
		UniversalTapeDriveServiceEmulator newInstance = new UniversalTapeDriveServiceEmulator(driveLocation.getDrive(), driveLocation.getHostInfo());
		File cartridgeFile = new File(newInstance.getCartridgeFilePath());
		try {
			FileUtils.writeStringToFile(cartridgeFile, gson.toJson(tapeCartridgeEmulator), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			throw new TapeException("Can not update backup");
		}
	}
	
	/**
	 * Manual harness: it builds host info and a drive identifier, gets the drive service from the
	 * tape service emulator and runs the attach test. The helpers below each run one operation and
	 * print any result.
	 */
	public static void main(String[] args) throws Exception {
		TransporterHostInfo thHost = new TransporterHostInfo("192.168.1.111", "192.168.1.111"
				, 1000, 1000, 9999, 100, TransporterConstants.LOGGING_LEVEL.DEBUG, null, null, false, null, null, "", false, null);
		PluginTapeDriveIdentifier drive = new PluginTapeDriveIdentifier("17453fce-e58d-4ed1-a926-65b8ff171001", "stdrive_1");
		UniversalTapeServiceEmulator tapeService = new UniversalTapeServiceEmulator();
		GetTapeDriveServiceRequest driveServiceRequest = new GetTapeDriveServiceRequest();
		driveServiceRequest.setDrive(drive);
		driveServiceRequest.setHostInfo(thHost);
		// The cast requires getTapeDriveService to return this emulator class; any other type
		// throws ClassCastException.
		UniversalTapeDriveServiceEmulator driveService = (UniversalTapeDriveServiceEmulator) tapeService.getTapeDriveService(driveServiceRequest);
		testAttachDrive(driveService);
	}
	
	public static void testGetDriveInfo( UniversalTapeDriveServiceEmulator driveService ) throws Exception {
		GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
		GetDriveInfoResponse infoResponse = driveService.getDriveInfo(infoRequest);
		System.out.println(infoResponse);
	}
	
	public static void testInitCartridge( UniversalTapeDriveServiceEmulator driveService ) throws Exception {
		String uuid = UUID.randomUUID().toString();
		// A single random UUID serves as both the new and the previous cartridge UUID.
		InitializeCartridgeRequest initRequest = new InitializeCartridgeRequest(uuid, uuid, TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK, TapeConstants.TAPE_CARTRIDGE_COMPRESSION.DISABLED, 1);
		driveService.initializeCartridge(initRequest);
	}
	
	public static void testEjectCartridge( UniversalTapeDriveServiceEmulator driveService ) throws Exception {
		GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
		GetDriveInfoResponse infoResponse = driveService.getDriveInfo(infoRequest);
		// Uses the identifier from fresh drive info so the UUID check in ejectCartridge matches.
		EjectCartridgeRequest ejectCartridgeRequest = new EjectCartridgeRequest(infoResponse.getCartridge().getIdentifier());
		driveService.ejectCartridge(ejectCartridgeRequest);
	}
	
	public static void testScanCartridge( UniversalTapeDriveServiceEmulator driveService ) throws Exception {
		GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
		GetDriveInfoResponse infoResponse = driveService.getDriveInfo(infoRequest);
		ScanCartridgeRequest scanRequest = new ScanCartridgeRequest(infoResponse.getCartridge().getIdentifier().getUuid());
		ScanCartridgeResponse scanResponse = driveService.scanCartridge(scanRequest);
		System.out.println(scanResponse);
	}
	
	public static void testAttachDrive( UniversalTapeDriveServiceEmulator driveService ) throws Exception {
		AttachDriveRequest request = new AttachDriveRequest();
		AttachDriveResponse response = driveService.attach(request);
		System.out.println(response);
	}
	
	public static void testDetachDrive( UniversalTapeDriveServiceEmulator driveService ) throws Exception {
		DetachDriveRequest request = new DetachDriveRequest();
		driveService.detach(request);
	}
}
