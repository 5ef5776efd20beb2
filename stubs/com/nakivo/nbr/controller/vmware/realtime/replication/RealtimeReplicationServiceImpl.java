/*
 * Stand-in for the RealtimeReplicationServiceImpl of the maker's plugin controller library, which
 * no registry serves: the client of a real-time replication endpoint (the I/O filter daemon on an
 * ESXi host, port 33088, or the journal service, port 33089).
 *
 * Each request goes over its own TLS connection to the endpoint. The endpoint's certificate must
 * match the fingerprint when one is given (SHA-256 of the certificate, or SHA-1 for 20 bytes). A
 * request is one frame: a 4-byte big-endian length and the UTF-8 JSON
 *   {"id": ..., "type": "<request class>", "payload": {...}, "mac": "<Base64 HMAC-SHA256 of the payload under the pre-shared key>"}
 * and the answer is one frame holding the JSON of the response. When a request cannot reach the
 * endpoint and a host detector is given, the endpoint is looked up again and the request sent once
 * more. Journal disks are attached and detached on the VM itself, through vSphere.
 */
package com.nakivo.nbr.controller.vmware.realtime.replication;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.RealtimeReplicationRequest;
import com.company.product.api.plugin.features.realtime.replication.call.RealtimeReplicationResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Task;

public class RealtimeReplicationServiceImpl implements RealtimeReplicationService {

	private static final int TIMEOUT_MILLIS = 120_000;
	private static final int MAX_FRAME = 64 * 1024 * 1024;

	private final Gson gson = new Gson();
	private final HostDetector hostDetector;
	private final String uuid;
	private volatile RealtimeReplicationHostInfo hostInfo;

	public RealtimeReplicationServiceImpl(RealtimeReplicationHostInfo hostInfo, HostDetector hostDetector, String uuid) {
		this.hostInfo = hostInfo;
		this.hostDetector = hostDetector;
		this.uuid = uuid;
	}

	@Override
	public <R extends RealtimeReplicationResponse> R sendRequest(RealtimeReplicationRequest<R> request) throws GenericException {
		try {
			return exchange(request);
		} catch (IOException e) {
			RealtimeReplicationHostInfo moved = hostDetector == null ? null : hostDetector.detect();
			if (moved == null) {
				throw new GenericException(e);
			}
			hostInfo = moved;
			try {
				return exchange(request);
			} catch (IOException again) {
				throw new GenericException(again);
			}
		}
	}

	@Override
	public <R extends RealtimeReplicationResponse> R sendRequestToCleanup(RealtimeReplicationRequest<R> request) throws GenericException {
		try {
			return exchange(request);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public GetJournalExtentsResponse getJournalExtents(GetJournalExtentsRequest request) throws GenericException {
		return sendRequest(request);
	}

	@Override
	public GetJournalRecoveryPointResponse getJournalRecoveryPoint(GetJournalRecoveryPointsRequest request) throws GenericException {
		return sendRequest(request);
	}

	@Override
	public GetJournalSizeResponse getJournalSize(GetJournalSizeRequest request) throws GenericException {
		return sendRequest(request);
	}

	@Override
	public SaveReferencePointResponse saveReferencePointToJournalExtent(SaveReferencePointRequest request) throws GenericException {
		return sendRequest(request);
	}

	/** Detaches the journal disks from the VM (their files stay) and returns their paths. */
	@Override
	public List<String> detachJournalDisks(DetachJournalDisksRequest request) throws GenericException {
		try {
			Vm vm = Vm.newObject(request.getVmMorId(), new VmwareService(request.getVmwareHypervisorHostInfo()));
			List<String> paths = new ArrayList<>();
			List<VirtualDeviceConfigSpec> changes = new ArrayList<>();
			for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
				if (device instanceof VirtualDisk && device.getBacking() instanceof VirtualDiskFlatVer2BackingInfo) {
					String file = ((VirtualDiskFlatVer2BackingInfo) device.getBacking()).getFileName();
					if (RealtimeReplicationUtils.isJournalDisk(file)) {
						VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
						change.setOperation(VirtualDeviceConfigSpecOperation.remove);
						change.setDevice(device);
						changes.add(change);
						paths.add(file);
					}
				}
			}
			if (!changes.isEmpty()) {
				reconfigure(vm, changes);
			}
			return paths;
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	/** Attaches existing journal disk files to the VM, on the controller of its first disk. */
	@Override
	public void attachJournalDisks(AttachJournalDisksRequest request) throws GenericException {
		try {
			Vm vm = Vm.newObject(request.getVmMorId(), new VmwareService(request.getVmwareHypervisorHostInfo()));
			VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
			VirtualDisk first = null;
			List<Integer> usedUnits = new ArrayList<>();
			for (VirtualDevice device : devices) {
				if (device instanceof VirtualDisk && first == null) {
					first = (VirtualDisk) device;
				}
			}
			if (first == null) {
				throw new GenericException("the VM has no disk controller to attach the journal disks to");
			}
			for (VirtualDevice device : devices) {
				if (first.getControllerKey().equals(device.getControllerKey()) && device.getUnitNumber() != null) {
					usedUnits.add(device.getUnitNumber());
				}
			}
			List<VirtualDeviceConfigSpec> changes = new ArrayList<>();
			int unit = 0;
			int key = -100;
			for (String path : request.getDisksPath()) {
				while (usedUnits.contains(unit) || unit == 7) {
					unit++;
				}
				usedUnits.add(unit);
				VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
				backing.setFileName(path);
				backing.setDiskMode("independent_persistent");
				VirtualDisk disk = new VirtualDisk();
				disk.setKey(key--);
				disk.setControllerKey(first.getControllerKey());
				disk.setUnitNumber(unit);
				disk.setBacking(backing);
				VirtualDeviceConfigSpec change = new VirtualDeviceConfigSpec();
				change.setOperation(VirtualDeviceConfigSpecOperation.add);
				change.setDevice(disk);
				changes.add(change);
			}
			if (!changes.isEmpty()) {
				reconfigure(vm, changes);
			}
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	private static void reconfigure(Vm vm, List<VirtualDeviceConfigSpec> changes) throws Exception {
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setDeviceChange(changes.toArray(new VirtualDeviceConfigSpec[0]));
		Task task = vm.reconfigVM_Task(spec);
		if (!Task.SUCCESS.equals(task.waitForTask())) {
			throw new GenericException("reconfiguring the journal disks of " + vm.getName() + " failed");
		}
	}

	private <R extends RealtimeReplicationResponse> R exchange(RealtimeReplicationRequest<R> request) throws IOException, GenericException {
		RealtimeReplicationHostInfo target = hostInfo;
		if (target == null) {
			throw new GenericException("no real-time replication endpoint");
		}
		JsonElement payload = gson.toJsonTree(request);
		JsonObject frame = new JsonObject();
		frame.addProperty("id", request.getId() != null ? request.getId() : UUID.randomUUID().toString());
		frame.addProperty("type", request.getClass().getSimpleName());
		if (uuid != null) {
			frame.addProperty("uuid", uuid);
		}
		frame.add("payload", payload);
		frame.addProperty("mac", sign(target.getPreSharedKey(), payload.toString()));
		try (SSLSocket socket = connect(target)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			byte[] bytes = frame.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			if (length < 0 || length > MAX_FRAME) {
				throw new IOException("bad answer length " + length);
			}
			byte[] answer = new byte[length];
			in.readFully(answer);
			JsonObject response = JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
			JsonElement body = response.has("payload") ? response.get("payload") : response;
			return gson.fromJson(body, responseType(request.getClass()));
		}
	}

	private static SSLSocket connect(RealtimeReplicationHostInfo target) throws IOException {
		byte[] expected = target.getFingerprint();
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
					if (expected == null || expected.length == 0) {
						return;
					}
					try {
						String algorithm = expected.length == 20 ? "SHA-1" : "SHA-256";
						byte[] actual = MessageDigest.getInstance(algorithm).digest(chain[0].getEncoded());
						if (!Arrays.equals(actual, expected)) {
							throw new java.security.cert.CertificateException("the endpoint's certificate does not match its fingerprint");
						}
					} catch (java.security.NoSuchAlgorithmException e) {
						throw new java.security.cert.CertificateException(e);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(target.getHost(), target.getPort()), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			socket.startHandshake();
			return socket;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static String sign(byte[] key, String payload) {
		if (key == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The response class R of a request class that extends RealtimeReplicationRequest<R>. */
	private static Type responseType(Class<?> requestClass) {
		for (Class<?> type = requestClass; type != null; type = type.getSuperclass()) {
			Type superType = type.getGenericSuperclass();
			if (superType instanceof ParameterizedType
					&& ((ParameterizedType) superType).getRawType() == RealtimeReplicationRequest.class) {
				return ((ParameterizedType) superType).getActualTypeArguments()[0];
			}
		}
		return RealtimeReplicationResponse.class;
	}
}
