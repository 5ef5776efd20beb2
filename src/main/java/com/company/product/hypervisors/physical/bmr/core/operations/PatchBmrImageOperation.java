/*
 * Prepares the bare-metal-recovery Linux ISO so it carries this server's local IP and web UI port
 * at fixed byte offsets. A small text patch file sits beside the image and records the host, port,
 * image checksum and a patch on/off marker. prepareImage asks the update-check service for the
 * current version's checksum. It then reuses, re-patches, or deletes and downloads the image, and
 * brings the patch file in line. Concurrent callers share one registered operation under a single
 * UUID: the thread that registers it does the work and the others poll until it is unregistered.
 */
package com.company.product.hypervisors.physical.bmr.core.operations;

import com.company.product.api.hypervisors.physical.bmr.BmrManagementException;
import com.company.product.hypervisors.physical.bmr.core.call.CheckBmrIsoMapResponse;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.home.updateCheck.core.UpdateCheckService;
import com.company.product.services.home.updateCheck.core.call.ProductUpdateCheckResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PatchBmrImageOperation {
	/**
	 * Generated once per class load and shared by every instance, so all callers of prepareImage
	 * look up the same operation key.
	 */
	private static final String  OPERATION_UUID = UUID.randomUUID().toString();
	private static final Object  LOCK = new Object();
	/**
	 * 3 * 10000 ms, so waiting callers poll every 30 seconds.
	 */
	private static final long    WAIT_OPERATION_TIME = 3 * 10000L;
	private static final int     ISO_IP_ADDRESS_LENGTH = 15;
	/**
	 * Width the port is right-padded to, e.g. "8080" becomes "8080 ".
	 */
	private static final int     ISO_PORT_LENGTH = 5;
	
	@Autowired
	@Qualifier("AlerterMain")
	protected Alerter				 alerter;
	
	@Autowired
	protected OperationService      operationService;
	
	@Autowired private UserdataSettingsService   userdataSettingsService;
	@Autowired private UpdateCheckService        updateCheckService;
	@Autowired private PackageStorageService     packageStorageService;
	
	
	public String getOperationUuid() {
		return OPERATION_UUID;
	}
	
	private Operation getOperation() {
		return operationService.get(getOperationUuid());
	}
	
	private void unregisterOperation() {
		operationService.unregister(getOperationUuid());
	}
	
	/**
	 * Progress runs from 0 to 100; the operation service rejects a second registration under the
	 * same UUID with DuplicateOperationException.
	 */
	private void registerOperation() throws DuplicateOperationException {
		Operation operation = new Operation(
				getOperationUuid(),
				Lang.get("physical.bmr.patch.image.operation.name"),
				ProgressListener.create(0, 100, null));
		
		operationService.register(operation);
	}

	/**
	 * Writes four lines in a fixed order (host, port, checksum, patch marker), each as the
	 * constant key followed directly by its value. getLastPatch relies on that order.
	 */
	private void createPatchFile(String host, String port, String imageChecksum, String patch) throws Exception {
		File patchFile = packageStorageService.getBootableMediaPatchFile();
		StringBuilder sb = new StringBuilder();
		sb.append(PhysicalConstants.HOST).append(host).append(PhysicalConstants.LINE_SEPARATOR);
		sb.append(PhysicalConstants.PORT).append(port).append(PhysicalConstants.LINE_SEPARATOR);
		sb.append(PhysicalConstants.IMAGE_CHECKSUM).append(imageChecksum).append(PhysicalConstants.LINE_SEPARATOR);
		sb.append(PhysicalConstants.PATCH).append(patch);
		FileUtils.writeStringToFile(patchFile, sb.toString(), StandardCharsets.UTF_8);
	}
	
	/**
	 * Swaps each "key+oldValue" text for "key+newValue", taking old values from lastPatch, e.g.
	 * PATCH+PATCH_OFF becomes PATCH+PATCH_ON. Every occurrence of the old text is replaced; if the
	 * old and new values match, that line is left as it was.
	 */
	private void updatePatchFile(File patchFile, HashMap<String,String> lastPatch, HashMap<String,String> newPatch) throws Exception {
		String data;
		data =FileUtils.readFileToString(patchFile, StandardCharsets.UTF_8);
		for (Map.Entry<String,String> entry : newPatch.entrySet()) {
			data = data.replace(entry.getKey() + lastPatch.get(entry.getKey()), entry.getKey() + newPatch.get(entry.getKey()));
		}
		FileUtils.writeStringToFile(patchFile, data, StandardCharsets.UTF_8);
	}
	
	/**
	 * Reads the first four lines in the order createPatchFile writes them and strips the key text
	 * from each.
	 */
	private HashMap<String,String> getLastPatch(File patchFile) {
		HashMap<String,String> patch = new HashMap<>();
		try (FileInputStream fis = new FileInputStream(patchFile)) {
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
			decoder.onMalformedInput(CodingErrorAction.REPORT);
			InputStreamReader  reader = new InputStreamReader(fis, decoder);
			BufferedReader bufferedReader = new BufferedReader(reader);
			String temp = bufferedReader.readLine();
			patch.put(PhysicalConstants.HOST, temp.replace(PhysicalConstants.HOST, ""));
			temp = bufferedReader.readLine();
			patch.put(PhysicalConstants.PORT, temp.replace(PhysicalConstants.PORT, ""));
			temp = bufferedReader.readLine();
			patch.put(PhysicalConstants.IMAGE_CHECKSUM, temp.replace(PhysicalConstants.IMAGE_CHECKSUM, ""));
			temp = bufferedReader.readLine();
			patch.put(PhysicalConstants.PATCH,  temp.replace(PhysicalConstants.PATCH, ""));
			bufferedReader.close();
		} catch (Exception ex) {
			alerter.error(ex);
		}
		return patch;
	}
	
	// Writes the space-padded host and port at their fixed offsets in the ISO image
	private void patchImage(String hostname, String port) throws Exception {
		// Passing true with no listener lets package storage fetch the image without progress
		// reporting.
		File imageFile = this.getBmrIsoFileForLinux(true, null);
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(imageFile, "rw")) {
			randomAccessFile.seek(PhysicalConstants.IMAGE_DIRECTOR_IP_OFFSET);
			// Bytes come from the platform default charset; the padding clears leftovers from a
			// longer earlier value.
			byte[] updateBytes = StringUtils.rightPad(hostname, ISO_IP_ADDRESS_LENGTH, " ").getBytes();
			randomAccessFile.write(updateBytes);
			randomAccessFile.seek(PhysicalConstants.IMAGE_DIRECTOR_PORT_OFFSET);
			updateBytes = StringUtils.rightPad(port, ISO_PORT_LENGTH, " ").getBytes();
			randomAccessFile.write(updateBytes, 0, updateBytes.length);
		} catch (Exception ex) {
			throw ex;
		}	
	}
	

	/**
	 * Only the thread that registers the operation does the work; any other caller blocks until
	 * that operation is gone and then returns without checking the image itself.
	 */
	public void prepareImage() throws Exception {
		boolean operationCreated = false;
		Operation operation = null;
		try {
			// Double-checked so the common case skips the lock, while registration itself happens
			// under LOCK by at most one thread.
			if (getOperation() == null) {
				synchronized (LOCK) {
					if (getOperation() == null) {
						registerOperation();
						operationCreated = true;
					}
				}
			}
			operation = getOperation();
			if (operationCreated) {
				CheckBmrIsoMapResponse checkBmrIsoMapResponse = checkUpdate();
				// Without a checksum from the update map there is nothing to compare the local
				// image against, so the run stops here.
				if (checkBmrIsoMapResponse.getResult() == CheckBmrIsoMapResponse.RESULT.FAILED) {
					alerter.l7info("physical.bmr.check.update.failed");
					throw new BmrManagementException(Lang.get("physical.bmr.check.update.failed"));
				}
				alerter.l7info("physical.bmr.patch.image.url", checkBmrIsoMapResponse.getUrl());
				alerter.l7info("physical.bmr.patch.image.checksum", checkBmrIsoMapResponse.getCheckSum());
		
				File patchFile = packageStorageService.getBootableMediaPatchFile();
				String host =  NetUtils.getLocalIp().getIp();
				String port =  userdataSettingsService.getValue("webui.port");
				HashMap<String, String> newPatch = new HashMap<>();
				// Every write of the patch file through updatePatchFile ends with the marker set
				// to on.
				newPatch.put(PhysicalConstants.PATCH, PhysicalConstants.PATCH_ON);
				
				boolean downloadImage = false;
				if (patchFile.exists()) {
					HashMap<String, String>  lastPatch = getLastPatch(patchFile);
					// A matching checksum means the image on disk is the current version, so it is
					// only re-patched when needed.
					if (checkBmrIsoMapResponse.getCheckSum().equals(lastPatch.get(PhysicalConstants.IMAGE_CHECKSUM))) {
						alerter.l7info("physical.bmr.patch.image.checksum.equal");
						// Re-patches when an earlier patch never finished (marker off) or the
						// local IP or web UI port changed since the last patch.
						if (lastPatch.get(PhysicalConstants.PATCH).equals(PhysicalConstants.PATCH_OFF) || 
								!lastPatch.get(PhysicalConstants.HOST).equals(host) ||
								!lastPatch.get(PhysicalConstants.PORT).equals(port)) {
							patchImage(host, port);
							newPatch.put(PhysicalConstants.HOST, host);
							newPatch.put(PhysicalConstants.PORT, port);
							newPatch.put(PhysicalConstants.IMAGE_CHECKSUM, checkBmrIsoMapResponse.getCheckSum());
							updatePatchFile(patchFile, lastPatch, newPatch);
							alerter.l7info("physical.bmr.patch.existed.image.successful");
						}
					} else {
						alerter.l7info("physical.bmr.patch.image.removes.file");
						File imageFile = this.getBmrIsoFileForLinux(false, null);
						if (imageFile.exists()) {
							imageFile.delete();
						}
						if (patchFile.exists()) {
							patchFile.delete();
						}
						downloadImage = true;
					}
				} else {
					downloadImage = true;
				}
				// Writes the patch file with the marker off before touching the image and flips it
				// on only after patchImage succeeds. If patching fails, the next run sees
				// PATCH_OFF and patches again.
				if (downloadImage) {
					this.getBmrIsoFileForLinux(true, operation.getProgressListener());
					alerter.l7info("physical.bmr.patch.image.download.successful");
					createPatchFile(host, port, checkBmrIsoMapResponse.getCheckSum(), PhysicalConstants.PATCH_OFF);
					patchImage(host, port);
					HashMap<String, String>  lastPatch = getLastPatch(patchFile);
					updatePatchFile(patchFile, lastPatch, newPatch);
					alerter.l7info("physical.bmr.patch.new.image.successful");
				}
			} else {
				this.waitForExistingOperation();
			}
		} catch (Exception exception) {
			alerter.error(exception);
			if (operation != null && operation.isStopped()) {
				throw new ExecutionStoppedException();
			} else if (exception instanceof IOException) {
				throw new BmrManagementException(Lang.get("physical.bmr.image.file.not.found"));
			}
			throw exception;
		} finally {
			// Only the registering thread unregisters, which releases any callers waiting in
			// waitForExistingOperation.
			if (operationCreated) {
				unregisterOperation();
			}
		}
	}
	
	/**
	 * Polls the shared operation key until the running preparation unregisters it; there is no
	 * timeout.
	 */
	private void waitForExistingOperation() throws Exception {
		while (true) {
			Operation operation = getOperation();
			if (operation == null) {
				break;
			}
			Thread.sleep(WAIT_OPERATION_TIME);
		}
	}
	
	/**
	 * Looks up the download link and checksum for this product's short version. The result stays
	 * FAILED unless the map exists and contains that version.
	 */
	private CheckBmrIsoMapResponse checkUpdate() {
		Map<String, ProductUpdateCheckResponse.BmrDownloadLinkInfo> bmrIsoMap = null;
		try {
			ProductUpdateCheckResponse productUpdateCheckResponse = updateCheckService.readProductUpdateInfo(false);
			bmrIsoMap = productUpdateCheckResponse.getBmrIsoMap();
		} catch (Exception ex) {
			alerter.error(ex);
		}
		String currentProductVersion = VersionService.getProductVersion().getShortVersion();
		CheckBmrIsoMapResponse checkBmrIsoMapResponse = new CheckBmrIsoMapResponse();
		checkBmrIsoMapResponse.setResult(CheckBmrIsoMapResponse.RESULT.FAILED);
		if (bmrIsoMap == null) {
			checkBmrIsoMapResponse.setFailedReason(Lang.get("services.bmr.iso.map.no.download.link1"));
		} else if (!bmrIsoMap.containsKey(currentProductVersion)) {
			checkBmrIsoMapResponse.setFailedReason(Lang.get("services.bmr.iso.map.no.download.link2"));
		} else {
			checkBmrIsoMapResponse.setResult(CheckBmrIsoMapResponse.RESULT.OK);
			checkBmrIsoMapResponse.setUrl(bmrIsoMap.get(currentProductVersion).getLink());
			checkBmrIsoMapResponse.setCheckSum(bmrIsoMap.get(currentProductVersion).getChecksum());
		}
		return checkBmrIsoMapResponse;
	}
	
	/**
	 * Always requests the Linux x86_64 ISO of the bare-metal-recovery image. With download set to
	 * false it just resolves the local file, which may not exist yet. A null progress listener
	 * means no progress is reported.
	 */
	private File getBmrIsoFileForLinux(boolean download, ProgressListener progressListener) throws PackageStorageException {
		GetPackageRequest request = new GetPackageRequest()
				.setPackageType(PackageStorageConstants.PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE)
				.setPackageForm(PackageStorageConstants.PACKAGE_FORM.ISO)
				.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
				.setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
				.setDownload(download)
				.setProgressListener(progressListener);
		
		return packageStorageService.getPackage(request).getPackageFile();
		
	}
	
}
