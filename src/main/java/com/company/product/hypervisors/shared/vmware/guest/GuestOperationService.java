/*
 * Each public method opens its own vSphere connection for the VM through open and resolves the
 * VM's managed object from its morId. It turns the credential into a non-interactive name and
 * password login, makes one guest file or process manager call, and closes the connection through
 * try-with-resources. Program runs go through run, which starts the process and then polls its
 * state every two seconds. File moves first get a transfer URL from the guest file manager, then
 * send plain HTTP requests through connect and checkResponse. Apart from the injected resolver and
 * alerter, nothing is kept between calls.
 */
package com.company.product.hypervisors.shared.vmware.guest;

import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.FileTransferInformation;
import com.vmware.vim25.GuestFileAttributes;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestProcessInfo;
import com.vmware.vim25.GuestProgramSpec;
import com.vmware.vim25.NamePasswordAuthentication;
import com.vmware.vim25.mo.GuestFileManager;
import com.vmware.vim25.mo.GuestOperationsManager;
import com.vmware.vim25.mo.GuestProcessManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Runs programs and moves files inside the guest of a VMware VM through the vSphere guest
 * operations (VMware Tools must run in the guest), logging in to the guest with the given
 * credential. Files go over the HTTPS transfer URLs the host hands out.
 */
@Component("VmwareGuestOperationService")
public class GuestOperationService {

	/** A program is waited for at most 4 hours. */
	private static final long MAX_WAIT_MILLIS = 4L * 60 * 60 * 1000;

	/**
	 * Pause between process-state polls; against the four-hour limit this gives at most 4 * 60 *
	 * 60 * 1000 / 2000 = 7200 polls.
	 */
	private static final long POLL_INTERVAL_MILLIS = 2000;

	/**
	 * Exit code put in the response when run returned null, that is, when the run was stopped or
	 * timed out.
	 */
	private static final int NO_EXIT_CODE = -1;

	/**
	 * Guest family value compared, ignoring case, with what the guest reports, to choose cmd.exe
	 * over /bin/sh.
	 */
	private static final String WINDOWS_GUEST_FAMILY = "windowsGuest";

	/**
	 * Passed to VmwareUtils to build the vSphere connection for a VM.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;

	/**
	 * Returns the exit code of the program, or null when the stop listener fired or the wait ran
	 * out first.
	 */
	public Integer startProgramInGuest(Identifiable vm, Identifiable credential, String programPath, String arguments,
			@N StopListener stopListener) throws Exception {
		// The VM must be the discovery VirtualMachine type and the credential a Credential; other
		// Identifiables fail with ClassCastException.
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			// The connection is closed as soon as run returns, even after a stop; nothing in this
			// method ends the guest process.
			return run(si, vmwareVm, toAuthentication(credential), programPath, arguments, stopListener);
		}
	}

	/**
	 * Runs the program through the guest shell with its standard output and error sent to a
	 * temporary file, which is read back and deleted afterwards.
	 */
	public GuestProgramExecutionResponse startProgramInGuestAndGetOutput(Identifiable vm, Identifiable credential,
			String programPath, String arguments, @N StopListener stopListener) throws Exception {
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			NamePasswordAuthentication auth = toAuthentication(credential);
			GuestFileManager fileManager = getManager(si).getFileManager(vmwareVm);
			// Temporary file with prefix "out" and suffix ".txt"; the null directory leaves the
			// location to the guest's default temp directory.
			String outputPath = fileManager.createTemporaryFileInGuest(auth, "out", ".txt", null);
			// Everything after the file exists runs inside try, so finally removes the file even
			// when the run or the download throws.
			try {
				// Both output streams go to the file through shell redirection; for example
				// programPath "ls" with arguments "-l" becomes "ls -l > <outputPath> 2>&1", and
				// null arguments add nothing.
				String command = programPath + (arguments == null ? "" : " " + arguments) + " > " + outputPath + " 2>&1";
				Integer exitCode;
				if (isWindows(vmwareVm.getGuest())) {
					// On Windows, cmd /c gets the whole command wrapped in one pair of double
					// quotes, which cmd removes before running the inner line.
					exitCode = run(si, vmwareVm, auth, "C:\\Windows\\System32\\cmd.exe", "/c \"" + command + "\"", stopListener);
				} else {
					// Other guests get sh -c with the command in single quotes; each embedded '
					// becomes '\'' (close, escaped quote, reopen), so echo 'a' is passed as 'echo
					// '\''a'\'' > <outputPath> 2>&1'.
					exitCode = run(si, vmwareVm, auth, "/bin/sh", "-c '" + command.replace("'", "'\\''") + "'", stopListener);
				}
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// The output file is downloaded even when run returned null, so a stopped or
				// timed-out program still yields whatever it had written by then.
				download(si, fileManager.initiateFileTransferFromGuest(auth, outputPath), output);
				alerter.debug("Program " + programPath + " exited in the guest of " + vm.getName() + " with " + exitCode);
				// A null exit code becomes -1 because the response holds a primitive int; the
				// output is always decoded as UTF-8.
				return new GuestProgramExecutionResponse(exitCode == null ? NO_EXIT_CODE : exitCode,
						new String(output.toByteArray(), StandardCharsets.UTF_8));
			} finally {
				try {
					// A failed delete is only logged, so it never replaces the returned result or
					// an exception already thrown.
					fileManager.deleteFileInGuest(auth, outputPath);
				} catch (Exception e) {
					alerter.error(e);
				}
			}
		}
	}

	public void uploadFile(Identifiable vm, Identifiable credential, InputStream inputStream, String pathInGuest) throws Exception {
		// The stream is read to its end before connecting because the transfer must be opened with
		// the exact byte length; the stream is not closed here.
		byte[] content = IOUtils.toByteArray(inputStream);
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			String url = getManager(si).getFileManager(vmwareVm).initiateFileTransferToGuest(toAuthentication(credential),
					pathInGuest, new GuestFileAttributes(), content.length, true);
			HttpURLConnection connection = connect(si, url);
			connection.setRequestMethod("PUT");
			connection.setDoOutput(true);
			// Fixed-length streaming sends a Content-Length equal to the size announced to
			// vSphere.
			connection.setFixedLengthStreamingMode(content.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(content);
			}
			// The upload counts as done only after the response code is read; any non-2xx status
			// throws IOException.
			checkResponse(connection, url);
		}
	}

	public void createFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			// The true flag creates missing parent directories as well.
			getManager(si).getFileManager(vmwareVm).makeDirectoryInGuest(toAuthentication(credential), pathInGuest, true);
		}
	}

	public void deleteFolder(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			// The true flag deletes recursively, contents included.
			getManager(si).getFileManager(vmwareVm).deleteDirectoryInGuest(toAuthentication(credential), pathInGuest, true);
		}
	}

	public void uploadFile(Identifiable vm, Identifiable credential, String content, String pathInGuest) throws Exception {
		// The text is encoded as UTF-8, then sent through the stream overload.
		uploadFile(vm, credential, new java.io.ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), pathInGuest);
	}

	public void createEmptyFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		// An empty string gives a zero-length upload, which creates the file or, since overwrite
		// is on, empties an existing one.
		uploadFile(vm, credential, "", pathInGuest);
	}

	/**
	 * The content of the guest file as text (UTF-8).
	 */
	public String downloadFile(Identifiable vm, Identifiable credential, String pathInGuest) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole file is held in memory before it is decoded.
		downloadFileToStream(vm, credential, pathInGuest, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies the guest file into the stream and returns how many bytes it had.
	 */
	public int downloadFileToStream(Identifiable vm, Identifiable credential, String pathInGuest, OutputStream outputStream)
			throws Exception {
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			FileTransferInformation info = getManager(si).getFileManager(vmwareVm)
					.initiateFileTransferFromGuest(toAuthentication(credential), pathInGuest);
			download(si, info, outputStream);
			// Returns the size the host announced for the file, not a count of the bytes actually
			// copied.
			return (int) info.getSize();
		}
	}

	public String[] readEnvironmentVariableInGuest(Identifiable vm, Identifiable credential, String[] names) throws Exception {
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			// The names go to the guest process manager unchanged, and its array is returned as
			// is.
			return getManager(si).getProcessManager(vmwareVm).readEnvironmentVariableInGuest(toAuthentication(credential), names);
		}
	}

	/**
	 * A new temporary directory in the guest, which the caller removes when done.
	 */
	public String getTempPathInGuest(Identifiable vm, Identifiable credential) throws Exception {
		try (CloseableServiceInstance si = open(vm)) {
			com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(((VirtualMachine) vm).getMorId(), si);
			// Empty prefix and suffix and a null parent directory leave the name and the location
			// to the guest.
			return getManager(si).getFileManager(vmwareVm).createTemporaryDirectoryInGuest(toAuthentication(credential), "", "", null);
		}
	}

	private CloseableServiceInstance open(Identifiable vm) throws Exception {
		// Each public method gets a fresh connection here and closes it itself.
		return VmwareUtils.createServiceInstance(gr, (VirtualMachine) vm);
	}

	private Integer run(ServiceInstance si, com.vmware.vim25.mo.VirtualMachine vmwareVm, NamePasswordAuthentication auth,
			String programPath, String arguments, @N StopListener stopListener) throws Exception {
		GuestProcessManager processManager = getManager(si).getProcessManager(vmwareVm);
		GuestProgramSpec spec = new GuestProgramSpec();
		spec.setProgramPath(programPath);
		// Null arguments are sent as an empty string.
		spec.setArguments(arguments == null ? "" : arguments);
		// The pid returned here is the only handle used afterwards to find the process.
		long pid = processManager.startProgramInGuest(auth, spec);

		// The deadline uses wall-clock time, so the wait ends no more than about one poll interval
		// after four hours.
		long deadline = System.currentTimeMillis() + MAX_WAIT_MILLIS;
		while (System.currentTimeMillis() < deadline) {
			// Stop is checked before every poll, so it is noticed within about two seconds plus
			// one vSphere call.
			if (stopListener != null && stopListener.isStopped()) {
				return null;
			}
			// Only the started pid is queried; the process counts as finished once the guest
			// reports an end time for it.
			GuestProcessInfo[] processes = processManager.listProcessesInGuest(auth, new long[] { pid });
			if (processes != null && processes.length > 0 && processes[0].getEndTime() != null) {
				return processes[0].getExitCode();
			}
			// An interrupt during the sleep leaves the method as InterruptedException.
			Thread.sleep(POLL_INTERVAL_MILLIS);
		}
		// Reached only when the deadline passes; the process may still be running in the guest.
		return null;
	}

	private static GuestOperationsManager getManager(ServiceInstance si) {
		return si.getGuestOperationsManager();
	}

	private static NamePasswordAuthentication toAuthentication(Identifiable credential) {
		Credential c = (Credential) credential;
		NamePasswordAuthentication auth = new NamePasswordAuthentication();
		auth.setUsername(c.getUsername());
		auth.setPassword(c.getPassword());
		// Non-interactive login, as the guest operations require no interactive session here.
		auth.setInteractiveSession(false);
		return auth;
	}

	private static boolean isWindows(GuestInfo guestInfo) {
		// A missing GuestInfo counts as not Windows, so the /bin/sh path is taken.
		return guestInfo != null && WINDOWS_GUEST_FAMILY.equalsIgnoreCase(guestInfo.getGuestFamily());
	}

	private static void download(ServiceInstance si, FileTransferInformation info, OutputStream out) throws Exception {
		HttpURLConnection connection = connect(si, info.getUrl());
		connection.setRequestMethod("GET");
		// The status is checked before any bytes are read, so a failed transfer throws instead of
		// copying an error body into out.
		checkResponse(connection, info.getUrl());
		try (InputStream in = connection.getInputStream()) {
			IOUtils.copy(in, out);
		}
	}

	/**
	 * The host answers with "*" in place of its own name when it does not know how it is reached;
	 * the host of the vSphere connection is put there.
	 */
	private static HttpURLConnection connect(ServiceInstance si, String transferUrl) throws Exception {
		URL url = new URL(transferUrl.replace("://*", "://" + si.getServerConnection().getUrl().getHost()));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllManager() }, null);
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			((HttpsURLConnection) connection).setHostnameVerifier((HostnameVerifier) (hostname, session) -> true);
		}
		return connection;
	}

	private static void checkResponse(HttpURLConnection connection, String url) throws IOException {
		int code = connection.getResponseCode();
		// Any status outside 200–299 throws, with the URL and the server's status message in the
		// text.
		if (code < 200 || code >= 300) {
			throw new IOException("Guest file transfer " + url + " failed: HTTP " + code + " " + connection.getResponseMessage());
		}
	}

	/**
	 * The guest transfer URLs are served with the host's own certificate, which the vSphere
	 * connection already accepts without checking.
	 */
	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
