/*
 * Runs commands and moves files inside a guest VM through the Proxmox guest agent API. Each public
 * method reattaches the VM and its host through gr inside a read-only transaction, then opens a
 * fresh ProxmoxService for that one call and closes it with try-with-resources. Command methods
 * start a process with vmAgentExecuteCommand and pass the returned pid to waitForCommandCompleted,
 * which polls until an exit code appears, a stop is requested or four hours pass. Reads send the
 * guest path URL-encoded, writes send Base64 content, and the folder commands assume a Windows
 * guest with cmd.exe.
 */
package com.company.product.hypervisors.proxmox.job.run.action.guest;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.libs.proxmox.model.ExecStatus;
import com.company.product.libs.proxmox.service.ProxmoxService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.util.logging.Alerter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ProxmoxGuestOperationService")
public class GuestOperationService {

	/**
	 * Resolver used to reattach the passed VM and its host and to build each ProxmoxService.
	 */
	@Autowired
	private GenericResolver gr;


	@Autowired
	@Qualifier("AlerterJobs")
	protected Alerter alerter;


	/**
	 * Folder commands run as cmd.exe /c followed by the command, so they only work on Windows
	 * guests; each token is passed as a separate array item.
	 */
	private static final String WINDOWS_COMMAND_PROMPT = "cmd.exe";

	private static final String WINDOWS_COMMAND_PROMPT_ARG1 = "/c";

	private static final String WINDOWS_COMMAND_CREATE_FOLDER = "mkdir";

	private static final String WINDOWS_COMMAND_DELETE_FOLDER = "rmdir";


	/**
	 * /s removes the folder together with its contents and /q suppresses the confirmation prompt,
	 * which no one could answer in an agent-started process.
	 */
	private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG1 = "/s";

	private static final String WINDOWS_COMMAND_DELETE_FOLDER_ARG2 = "/q";

	// will wait for 4 hours
	@Transactional(readOnly = true)
	public Integer startProgramInGuest(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final String programPath, final String arguments, @N final StopListener stopListener) throws Exception {

		// Returns the guest process exit code, or null when no pid came back, a stop was requested
		// or the wait timed out; the cast throws ClassCastException if vm is not a VirtualMachine.
		final VirtualMachine virtualMachine = (VirtualMachine) gr.reattach(vm);

		return startProgramInGuestInner(virtualMachine, programPath, arguments, stopListener);
	}

	/**
	 * stopListener may be null, in which case the wait only ends on process exit or timeout.
	 */
	private Integer startProgramInGuestInner(final VirtualMachine vm, final String programPath, final String arguments, @N final StopListener stopListener) throws Exception {

		Integer exitCode = null;

		final ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());
		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {

			// Arguments split on runs of whitespace with no quote handling, e.g. " -x  foo " gives
			// [-x, foo]; null or blank gives no arguments.
			final String[] args = arguments == null || arguments.trim().isEmpty() ? new String[0] : arguments.trim().split("\\s+");
			// commands is programPath followed by the split arguments, e.g. [programPath, -x,
			// foo].
			final String[] commands = new String[args.length + 1];
			commands[0] = programPath;
			System.arraycopy(args, 0, commands, 1, args.length);
			// The service stays open until polling ends because waitForCommandCompleted reuses it
			// with this pid.
			final String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), vm.getVmId().toString(), commands);

			exitCode = waitForCommandCompleted(service, proxmoxHost.getApiHostId(), vm.getVmId().toString(), pid, stopListener);
		}
		return exitCode;
	}

	@Transactional(readOnly = true)
	public void uploadFile(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final InputStream stream, final String pathInGuest) throws Exception {

		final VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		final ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

		// The whole stream is read into memory as raw bytes and Base64-encoded before it is
		// handed to vmAgentFileWrite. The input stream is not closed here; the caller owns it.
		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			final byte[] content = IOUtils.toByteArray(stream);

			// Base64 output is ASCII, so building the String as UTF-8 keeps the characters
			// unchanged.
			final byte[] encodedItem = Base64.encodeBase64(content);
			final String encodeContent = new String(encodedItem, StandardCharsets.UTF_8);

			service.vmAgentFileWrite(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pathInGuest, encodeContent);

		}

	}

	@Transactional(readOnly = true)
	public String downloadFile(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final String pathInGuest) throws Exception {

		final VirtualMachine virtualMachine = (VirtualMachine) gr.reattach(vm);
		return downloadFileInner(virtualMachine, pathInGuest);
	}

	/**
	 * Returns whatever vmAgentFileRead returns, null included; the path is URL-encoded first, so
	 * C:\temp\a b.txt is sent as C%3A%5Ctemp%5Ca+b.txt.
	 */
	private String downloadFileInner(final VirtualMachine vm, final String pathInGuest) throws Exception {

		final ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());

		String content = null;
		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {

			content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));

		}
		return content;
	}

	@Transactional(readOnly = true)
	public int downloadFileToOutputStream(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final String pathInGuest, final OutputStream stream) throws Exception {
		final VirtualMachine virtualMachine = (VirtualMachine) gr.reattach(vm);
		return downloadFileToOutputStreamInner(virtualMachine, pathInGuest, stream);
	}

	/**
	 * Returns the number of bytes written, which is the UTF-8 length of the returned text, or 0
	 * when the content is null; IOUtils.copy gives -1 instead when more than Integer.MAX_VALUE
	 * bytes are copied.
	 */
	private int downloadFileToOutputStreamInner(final VirtualMachine vm, final String pathInGuest, final OutputStream outputStream) throws Exception {
		int fileLength = 0;
		final ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());

		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm);) {

			final String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
			if (content != null) {
				// The text is re-encoded as UTF-8 before copying; only this in-memory stream is
				// closed, and the caller's output stream stays open.
				final InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);

				fileLength = IOUtils.copy(stream, outputStream);
				stream.close();
			}
		}
		return fileLength;
	}

	@Transactional(readOnly = true)
	public void deleteFolder(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final String pathInGuest) throws Exception {

		final VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		final ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			// Runs cmd.exe /c rmdir /s /q with the path; the wait has no stop listener, so the
			// call can block for up to four hours, and the exit code is discarded.
			final String[] commands = { WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1, WINDOWS_COMMAND_DELETE_FOLDER, WINDOWS_COMMAND_DELETE_FOLDER_ARG1, WINDOWS_COMMAND_DELETE_FOLDER_ARG2,
					pathInGuest };
			final String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);

			waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, null);
		}

	}

	@Transactional(readOnly = true)
	public void createFolder(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final String pathInGuest) throws Exception {

		final VirtualMachine virtualMachine = gr.reattach((VirtualMachine) vm);
		final ProxmoxHost proxmoxHost = gr.reattach(virtualMachine.getHost());

		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, virtualMachine)) {
			// Runs cmd.exe /c mkdir with the path; like deleteFolder it waits without a stop
			// listener and discards the exit code.
			final String[] commands = { WINDOWS_COMMAND_PROMPT, WINDOWS_COMMAND_PROMPT_ARG1, WINDOWS_COMMAND_CREATE_FOLDER, pathInGuest };
			final String pid = service.vmAgentExecuteCommand(proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), commands);

			waitForCommandCompleted(service, proxmoxHost.getApiHostId(), virtualMachine.getVmId().toString(), pid, null);
		}

	}

	@Transactional(readOnly = true)
	public void downloadFile(final Identifiable vm, @SuppressWarnings("unused") final Identifiable credential, final String pathInGuest, final OutputStream stream) throws Exception {

		final VirtualMachine virtualMachine = (VirtualMachine) gr.reattach(vm);

		downloadFileInner(virtualMachine, pathInGuest, stream);
	}

	/**
	 * Same read and copy as downloadFileToOutputStreamInner, but the byte count is not returned.
	 */
	private void downloadFileInner(final VirtualMachine vm, final String pathInGuest, final OutputStream outputStream) throws Exception {
		final ProxmoxHost proxmoxHost = gr.reattach(vm.getHost());

		try (final ProxmoxService service = ProxmoxUtils.createProxmoxService(gr, vm)) {

			final String content = service.vmAgentFileRead(proxmoxHost.getApiHostId(), vm.getVmId().toString(), URLEncoder.encode(pathInGuest, StandardCharsets.UTF_8.name()));
			if (content != null) {
				final InputStream stream = IOUtils.toInputStream(content, StandardCharsets.UTF_8);

				IOUtils.copy(stream, outputStream);
				stream.close();
			}
		}
	}

	/**
	 * Polls every 5 seconds: timeSpent rises by 5000 after each sleep and the loop goes on while
	 * it is at most 14,400,000 ms, so there are at most 2,881 polls, the last at 14,405,000 ms.
	 * Returns null when pid is null (no polling at all), on timeout, or once stopListener reports
	 * a stop; a null listener never ends the loop.
	 */
	private Integer waitForCommandCompleted(final ProxmoxService service, final String nodeid, final String vid, final String pid, final StopListener stopListener) throws Exception {
		Integer exitCode = null;

		int timeSpent = 0;
		if (pid != null) {
			do {

				// Sleeping before the first poll means even an instant command takes at least 5
				// seconds to report.
				Thread.sleep(5000L);
				timeSpent = timeSpent + 5000;

				final ExecStatus execStatus = service.vmAgentCheckExecutionStatus(nodeid, vid, pid);
				// Only exited == 1 records the exit code; if getExitcode then returns null,
				// polling continues.
				if (execStatus.getExited() == 1) {
					exitCode = execStatus.getExitcode();
				}
			} while (timeSpent <= 14400000 && (stopListener != null ? !stopListener.isStopped() : true) && exitCode == null);

		}
		return exitCode;

	}

}
