/*
 * Stand-in for the ActiveProxyServerSocket of the maker's proxy library, which no registry serves:
 * the director's active direct connect server. Active transporters connect to it over TLS and log
 * in with a PrimaryProtocol LOGIN request (its id is the transporter's id, its details the JSON of
 * what the transporter tells about itself); the program decides through the login callback whether
 * to accept them (see ActiveProxyClient) and is told through the disconnected callback when one is
 * gone. Messages are protocol-buffer messages, each written as a varint length and the message.
 * Every minute the program has the server ping each transporter; one that answered nothing for
 * three minutes is disconnected.
 */
package com.nakivo.proxy.active.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.client.callback.DisconnectedCallback;
import com.nakivo.proxy.active.client.callback.LoginCallback;
import com.nakivo.proxy.connection.ProxyConnectionSocket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.ssl.SslFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ActiveProxyServerSocket {

	private static final long MAX_SILENCE_MILLIS = 3 * 60 * 1000L;
	private static final int MAX_MESSAGE = 16 * 1024 * 1024;
	private static final String CLIENT_ATTRIBUTE = ActiveProxyServerSocket.class.getName() + ".client";
	private static final String LENGTH_ATTRIBUTE = ActiveProxyServerSocket.class.getName() + ".length";

	private static final Map<String, ActiveProxyClient> CLIENTS = new ConcurrentHashMap<>();
	private static volatile boolean debugMode;

	private final NioSocketAcceptor acceptor;
	private final Logger logger;
	private final LoginCallback loginCallback;
	private final DisconnectedCallback disconnectedCallback;
	private final ExecutorService callbacks = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "active-direct-connect-callback");
		thread.setDaemon(true);
		return thread;
	});

	private ActiveProxyServerSocket(Logger logger, LoginCallback loginCallback, DisconnectedCallback disconnectedCallback) {
		this.acceptor = new NioSocketAcceptor();
		this.logger = logger != null ? logger : ProxyConnectionSocket.getLogger();
		this.loginCallback = loginCallback;
		this.disconnectedCallback = disconnectedCallback;
	}

	/** Opens the server on the port, with TLS of the given protocol (e.g. TLSv1.2) and key material. */
	public static ActiveProxyServerSocket start(int port, String protocol, KeyManagerFactory keyManagerFactory,
			TrustManagerFactory trustManagerFactory, Logger logger, boolean debugMode, LoginCallback loginCallback,
			DisconnectedCallback disconnectedCallback) throws Exception {
		ActiveProxyServerSocket.debugMode = debugMode;
		ActiveProxyServerSocket server = new ActiveProxyServerSocket(logger, loginCallback, disconnectedCallback);
		SSLContext sslContext = SSLContext.getInstance(protocol);
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		server.acceptor.getFilterChain().addLast("tls", new SslFilter(sslContext));
		server.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new Encoder(), new Decoder()));
		server.acceptor.setHandler(server.new Handler());
		server.acceptor.setReuseAddress(true);
		try {
			server.acceptor.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			server.acceptor.dispose();
			server.callbacks.shutdown();
			throw e;
		}
		server.log(Level.INFO, "Active direct connect server listening on port " + port);
		return server;
	}

	public static void setDebugMode(boolean debugMode) {
		ActiveProxyServerSocket.debugMode = debugMode;
	}

	/** The connected transporter of the id; null when it is not connected. */
	public static ActiveProxyClient getClient(String clientId) {
		return clientId == null ? null : CLIENTS.get(clientId);
	}

	/** Pings every transporter and disconnects those that stayed silent too long. */
	public void keepConnectionAliveAndStatistics() {
		long now = System.currentTimeMillis();
		int alive = 0;
		for (ActiveProxyClient client : new ArrayList<>(CLIENTS.values())) {
			if (client.isDisconnected()) {
				continue;
			}
			if (now - client.getLastSeen() > MAX_SILENCE_MILLIS) {
				log(Level.WARNING, "Active transporter " + client.getClientId() + " stayed silent; closing its connection");
				client.getSession().closeNow();
				continue;
			}
			alive++;
			client.send(PrimaryProtocol.Request.newBuilder()
					.setId(UUID.randomUUID().toString())
					.setCommand(PrimaryProtocolExtender.Command.PING.getCode())
					.build());
		}
		log(Level.INFO, "Active direct connect: " + alive + " transporter(s) connected");
	}

	/** Disconnects the transporters of a tenant; a null tenant stops the whole server. */
	public void stop(String tid) {
		List<ActiveProxyClient> clients = new ArrayList<>(CLIENTS.values());
		for (ActiveProxyClient client : clients) {
			if (tid == null || tid.equals(client.getTid())) {
				client.getSession().closeNow();
			}
		}
		if (tid == null) {
			acceptor.unbind();
			acceptor.dispose(false);
			callbacks.shutdown();
			log(Level.INFO, "Active direct connect server stopped");
		}
	}

	private void log(Level level, String message) {
		if (level != Level.FINE || debugMode) {
			logger.log(level, message);
		}
	}

	private class Handler extends IoHandlerAdapter {

		@Override
		public void messageReceived(IoSession session, Object message) {
			ActiveProxyClient client = (ActiveProxyClient) session.getAttribute(CLIENT_ATTRIBUTE);
			log(Level.FINE, "Active direct connect: received " + message + " from " + session.getRemoteAddress());
			if (message instanceof PrimaryProtocol.Request) {
				PrimaryProtocol.Request request = (PrimaryProtocol.Request) message;
				if (request.getCommand() == PrimaryProtocolExtender.Command.LOGIN.getCode() && client == null) {
					login(session, request);
				} else if (request.getCommand() == PrimaryProtocolExtender.Command.PING.getCode()) {
					if (client != null) {
						client.seen();
					}
					session.write(PrimaryProtocol.Status.newBuilder().setId(request.getId())
							.setState(PrimaryProtocol.Status.State.IN_PROGRESS).build());
				} else if (client != null) {
					client.seen();
				} else {
					log(Level.WARNING, "Active direct connect: request " + request.getCommand() + " before login from "
							+ session.getRemoteAddress() + "; closing");
					session.closeNow();
				}
			} else if (message instanceof PrimaryProtocol.Status && client != null) {
				client.received((PrimaryProtocol.Status) message);
			}
		}

		@Override
		public void sessionClosed(IoSession session) {
			ActiveProxyClient client = (ActiveProxyClient) session.getAttribute(CLIENT_ATTRIBUTE);
			if (client == null) {
				return;
			}
			client.markDisconnected();
			log(Level.INFO, "Active transporter " + client.getClientId() + " disconnected");
			if (disconnectedCallback != null) {
				callbacks.execute(() -> disconnectedCallback.onDisconnected(client));
			} else {
				client.onDisconnected();
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			log(Level.WARNING, "Active direct connect: " + cause + " on " + session.getRemoteAddress());
			session.closeNow();
		}

		private void login(IoSession session, PrimaryProtocol.Request request) {
			ActiveProxyClient client = new ActiveProxyClient(session, request.getId(), request.getDetails());
			client.setReleaser(() -> CLIENTS.remove(client.getClientId(), client));
			session.setAttribute(CLIENT_ATTRIBUTE, client);
			ActiveProxyClient previous = CLIENTS.put(client.getClientId(), client);
			if (previous != null && previous.getSession() != session) {
				previous.getSession().closeNow();
			}
			log(Level.INFO, "Active transporter " + client.getClientId() + " logged in from " + client.getHostname());
			if (loginCallback != null) {
				callbacks.execute(() -> loginCallback.onLogin(client));
			}
		}
	}

	/** Reads a varint length and then the message: a Status if it reads as one, else a Request. */
	private static class Decoder extends CumulativeProtocolDecoder {

		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			Integer length = (Integer) session.getAttribute(LENGTH_ATTRIBUTE);
			if (length == null) {
				int start = in.position();
				int value = 0;
				int shift = 0;
				while (true) {
					if (!in.hasRemaining()) {
						in.position(start);
						return false;
					}
					byte b = in.get();
					value |= (b & 0x7f) << shift;
					if ((b & 0x80) == 0) {
						break;
					}
					shift += 7;
					if (shift > 28) {
						throw new IOException("bad message length");
					}
				}
				if (value < 0 || value > MAX_MESSAGE) {
					throw new IOException("message too long: " + value);
				}
				length = value;
				session.setAttribute(LENGTH_ATTRIBUTE, length);
			}
			if (in.remaining() < length) {
				return false;
			}
			byte[] bytes = new byte[length];
			in.get(bytes);
			session.removeAttribute(LENGTH_ATTRIBUTE);
			PrimaryProtocol.Status status = PrimaryProtocol.Status.newBuilder()
					.mergeFrom(CodedInputStream.newInstance(bytes)).buildPartial();
			if (status.isInitialized()) {
				out.write(status);
			} else {
				out.write(PrimaryProtocol.Request.newBuilder().mergeFrom(CodedInputStream.newInstance(bytes)).build());
			}
			return true;
		}
	}

	/** Writes a varint length and then the message. */
	private static class Encoder extends ProtocolEncoderAdapter {

		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
			MessageLite msg = (MessageLite) message;
			int size = msg.getSerializedSize();
			IoBuffer buffer = IoBuffer.allocate(size + CodedOutputStream.computeUInt32SizeNoTag(size));
			CodedOutputStream output = CodedOutputStream.newInstance(buffer.asOutputStream());
			output.writeUInt32NoTag(size);
			msg.writeTo(output);
			output.flush();
			buffer.flip();
			out.write(buffer);
		}
	}
}
