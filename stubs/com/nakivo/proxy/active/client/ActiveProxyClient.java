/*
 * Stand-in for the ActiveProxyClient of the maker's proxy library, which no registry serves: one
 * active transporter connected to the director's active direct connect server, as the server sees
 * it. It holds what the transporter told at login (the JSON details of its LOGIN request: tid,
 * passCode, internalIp, internalPort, port) and the state of its acceptance, and it sends the
 * director's answers (PrimaryProtocol Status and Request messages) to the transporter:
 *   doAuthenticated        Status IN_PROGRESS: logged in, waiting to be accepted;
 *   doAcceptConnection,
 *   doAcceptReconnection   Status ACCEPTED carrying the pre-shared key (Base64); accepted once it is
 *                          written, unaccepted when the transporter answers it with FAILED or
 *                          CANCELLED;
 *   doRejectConnection     Status CANCELLED, then the connection is closed;
 *   doUpdateFingerprint    Request UPDATE_FINGERPRINT with the new certificate fingerprint; updated
 *                          when the transporter answers it with ACCEPTED.
 */
package com.nakivo.proxy.active.client;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Base64;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class ActiveProxyClient {

	private final IoSession session;
	private final String clientId;
	private final JsonObject details;
	private volatile long lastSeen = System.currentTimeMillis();
	private volatile boolean accepted;
	private volatile boolean unaccepted;
	private volatile boolean disconnected;
	private volatile boolean certificateUpdated;
	private volatile String fingerprintRequestId;
	private volatile Runnable releaser;

	public ActiveProxyClient(IoSession session, String clientId, String loginDetails) {
		this.session = session;
		this.clientId = clientId;
		JsonObject parsed = new JsonObject();
		if (loginDetails != null && !loginDetails.trim().isEmpty()) {
			try {
				parsed = JsonParser.parseString(loginDetails).getAsJsonObject();
			} catch (RuntimeException e) {
				// login details that are no JSON object tell nothing
			}
		}
		this.details = parsed;
	}

	public String getClientId() {
		return clientId;
	}

	/** The address the transporter connected from. */
	public String getHostname() {
		SocketAddress address = session.getRemoteAddress();
		if (address instanceof InetSocketAddress) {
			InetSocketAddress inet = (InetSocketAddress) address;
			return inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
		}
		return detail("hostname");
	}

	public String getTid() {
		return detail("tid");
	}

	public String getPassCode() {
		return detail("passCode");
	}

	public String getInternalIp() {
		return detail("internalIp");
	}

	public Integer getInternalPort() {
		return number("internalPort");
	}

	public Integer getPort() {
		return number("port");
	}

	public void doAuthenticated() {
		send(status(PrimaryProtocol.Status.State.IN_PROGRESS, "authenticated"));
	}

	public void doAcceptConnection(byte[] key) {
		accept(key);
	}

	public void doAcceptReconnection(byte[] key) {
		accept(key);
	}

	public void doRejectConnection() {
		WriteFuture written = send(status(PrimaryProtocol.Status.State.CANCELLED, "rejected"));
		if (written != null) {
			written.addListener(future -> session.closeOnFlush());
		}
	}

	public void doUpdateFingerprint(String fingerprint) {
		certificateUpdated = false;
		String requestId = UUID.randomUUID().toString();
		fingerprintRequestId = requestId;
		send(PrimaryProtocol.Request.newBuilder()
				.setId(requestId)
				.setCommand(PrimaryProtocolExtender.Command.UPDATE_FINGERPRINT.getCode())
				.setDetails(fingerprint)
				.build());
	}

	public boolean isAccepted() {
		return accepted;
	}

	public boolean isUnaccepted() {
		return unaccepted;
	}

	public boolean isDisconnected() {
		return disconnected || !session.isConnected();
	}

	public boolean isCertificateUpdated() {
		return certificateUpdated;
	}

	/** The program has handled the disconnection: the client is forgotten and its connection closed. */
	public void onDisconnected() {
		disconnected = true;
		Runnable release = releaser;
		if (release != null) {
			release.run();
		}
		session.closeNow();
	}

	// ---- used by the server ----

	public void setReleaser(Runnable releaser) {
		this.releaser = releaser;
	}

	public IoSession getSession() {
		return session;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void markDisconnected() {
		disconnected = true;
	}

	/** Takes a Status the transporter sent. */
	public void received(PrimaryProtocol.Status status) {
		lastSeen = System.currentTimeMillis();
		if (status.getId().equals(fingerprintRequestId)) {
			certificateUpdated = status.getState() == PrimaryProtocol.Status.State.ACCEPTED;
			return;
		}
		if (status.getId().equals(clientId)) {
			if (status.getState() == PrimaryProtocol.Status.State.FAILED || status.getState() == PrimaryProtocol.Status.State.CANCELLED) {
				accepted = false;
				unaccepted = true;
			}
		}
	}

	public void seen() {
		lastSeen = System.currentTimeMillis();
	}

	public WriteFuture send(Object message) {
		if (!session.isConnected()) {
			return null;
		}
		return session.write(message);
	}

	private void accept(byte[] key) {
		accepted = false;
		unaccepted = false;
		WriteFuture written = send(status(PrimaryProtocol.Status.State.ACCEPTED,
				key == null ? "" : Base64.getEncoder().encodeToString(key)));
		if (written != null) {
			written.addListener(future -> {
				if (((WriteFuture) future).isWritten() && !unaccepted) {
					accepted = true;
				}
			});
		}
	}

	private PrimaryProtocol.Status status(PrimaryProtocol.Status.State state, String details) {
		return PrimaryProtocol.Status.newBuilder().setId(clientId).setState(state).setResponseDetails(details).build();
	}

	private String detail(String name) {
		JsonElement value = details.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private Integer number(String name) {
		JsonElement value = details.get(name);
		try {
			return value == null || value.isJsonNull() ? null : value.getAsInt();
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return "ActiveProxyClient{" + clientId + " from " + getHostname() + "}";
	}
}
