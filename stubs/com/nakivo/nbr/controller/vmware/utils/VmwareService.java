/*
 * Stand-in for the VmwareService of the maker's plugin controller library, which no registry
 * serves: a vSphere connection to the vCenter Server or ESXi host of a host info, made with the
 * served yavijava binding (https://host:port/sdk) when it is first needed, and the SHA-1
 * thumbprint of the host's certificate. The session is registered with VimLoginService, which
 * logs it out once it stays idle.
 *
 * Connections relayed through a transporter are not part of this stand-in: a host info that names
 * a proxy transporter is refused.
 */
package com.nakivo.nbr.controller.vmware.utils;

import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.vmware.vim.idle.VimLoginService;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

public class VmwareService {

	private static final int CONNECT_TIMEOUT = 30_000;

	private final String host;
	private final int port;
	private final String username;
	private final String password;
	private final boolean relayed;
	private ServiceInstance serviceInstance;

	public VmwareService(VmwareHypervisorHostInfo hostInfo) {
		this.host = hostInfo.getHost();
		this.port = hostInfo.getPort() == null ? 443 : hostInfo.getPort();
		this.username = hostInfo.getUsername();
		this.password = hostInfo.getPassword();
		this.relayed = hostInfo.getProxyHostInfo() != null;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/** The vSphere connection, opened on first use. */
	public synchronized ServerConnection getServerConnection() {
		if (serviceInstance == null) {
			if (relayed) {
				throw new IllegalStateException("vSphere connections to " + host + " relayed through a transporter are not supported");
			}
			try {
				// The host's certificate is checked by its thumbprint elsewhere, as the program does.
				serviceInstance = new ServiceInstance(new URL("https", host, port, "/sdk"), username, password, true);
			} catch (Exception e) {
				throw new IllegalStateException("cannot log in to " + host + ":" + port + ": " + e.getMessage(), e);
			}
		}
		ServerConnection connection = serviceInstance.getServerConnection();
		VimLoginService.touch(connection);
		return connection;
	}

	/** The SHA-1 thumbprint of the host's certificate, as vSphere shows it (upper-case hex bytes separated by colons). */
	public String getThumbprint() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] {new X509TrustManager() {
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
			}}, null);
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
				socket.connect(new java.net.InetSocketAddress(host, port), CONNECT_TIMEOUT);
				socket.setSoTimeout(CONNECT_TIMEOUT);
				socket.startHandshake();
				Certificate[] chain = socket.getSession().getPeerCertificates();
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
				StringBuilder sb = new StringBuilder();
				for (byte b : digest) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02X", b & 0xff));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the certificate of " + host + ":" + port + ": " + e.getMessage(), e);
		}
	}
}
