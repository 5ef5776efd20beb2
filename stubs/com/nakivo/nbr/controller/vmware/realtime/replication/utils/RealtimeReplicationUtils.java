/*
 * Stand-in for the RealtimeReplicationUtils of the maker's plugin controller library, which no
 * registry serves: helpers of real-time replication.
 *   - A replica keeps its journal in four disks in the VM's folder: journal.vmdk, block.vmdk,
 *     frame.vmdk and index.vmdk.
 *   - The VM configuration handed to the journal service is the JSON of the VM's identity, size
 *     and selected disks, Base64-encoded; it is the same text as long as they do not change.
 *   - A security token authenticates one command to the journal service: the time it was made and
 *     the HMAC-SHA256 of "<command>:<time>" under the pre-shared key, Base64-encoded.
 */
package com.nakivo.nbr.controller.vmware.realtime.replication.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;

public final class RealtimeReplicationUtils {

	private static final Set<String> JOURNAL_DISKS = new HashSet<>(Arrays.asList("journal.vmdk", "block.vmdk", "frame.vmdk", "index.vmdk"));

	private RealtimeReplicationUtils() {
	}

	/** Whether the disk file (e.g. "[datastore1] vm/journal.vmdk") is one of the journal disks. */
	public static boolean isJournalDisk(String fileName) {
		if (fileName == null) {
			return false;
		}
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), Math.max(fileName.lastIndexOf(']'), fileName.lastIndexOf(' '))) + 1);
		return JOURNAL_DISKS.contains(name.trim().toLowerCase());
	}

	/** The configuration of the VM for the journal service, with the disks whose file names the selection holds. */
	public static String encodeVmConfig(VirtualMachineConfigInfo config, String selectedDisks) {
		JsonObject json = new JsonObject();
		json.addProperty("uuid", config.getUuid());
		json.addProperty("name", config.getName());
		if (config.getHardware() != null) {
			json.addProperty("numCpu", config.getHardware().getNumCPU());
			json.addProperty("memoryMB", config.getHardware().getMemoryMB());
		}
		JsonArray disks = new JsonArray();
		VirtualDevice[] devices = config.getHardware() == null ? null : config.getHardware().getDevice();
		if (devices != null) {
			for (VirtualDevice device : devices) {
				if (!(device instanceof VirtualDisk) || !(device.getBacking() instanceof VirtualDeviceFileBackingInfo)) {
					continue;
				}
				String file = ((VirtualDeviceFileBackingInfo) device.getBacking()).getFileName();
				if (selectedDisks == null || file == null || !selectedDisks.contains(file) || isJournalDisk(file)) {
					continue;
				}
				VirtualDisk disk = (VirtualDisk) device;
				JsonObject item = new JsonObject();
				item.addProperty("key", disk.getKey());
				item.addProperty("fileName", file);
				item.addProperty("capacityInKB", disk.getCapacityInKB());
				item.addProperty("controllerKey", disk.getControllerKey());
				item.addProperty("unitNumber", disk.getUnitNumber());
				disks.add(item);
			}
		}
		json.add("disks", disks);
		return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A token for one command; null without a key. */
	public static String createSecurityToken(byte[] key, String command) {
		if (key == null) {
			return null;
		}
		String time = String.valueOf(System.currentTimeMillis());
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] signature = mac.doFinal((command + ":" + time).getBytes(StandardCharsets.UTF_8));
			String token = time + ":" + Base64.getEncoder().encodeToString(signature);
			return Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("cannot sign the command " + command, e);
		}
	}
}
