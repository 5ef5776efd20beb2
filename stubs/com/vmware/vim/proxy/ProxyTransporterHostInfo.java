/*
 * Stand-in for com.vmware.vim.proxy.ProxyTransporterHostInfo (part of the maker's vSphere binding,
 * which no registry serves): the transporter through which a vSphere connection is relayed, with
 * the pre-shared key and certificate fingerprint that authenticate it.
 */
package com.vmware.vim.proxy;

import lombok.Getter;

@Getter
public class ProxyTransporterHostInfo {

	private final String host;
	private final int port;
	private final byte[] key;
	private final byte[] fingerprint;
	private final String uuid;
	private final boolean activeDirectConnect;

	public ProxyTransporterHostInfo(String host, int port, byte[] key, byte[] fingerprint, String uuid, boolean activeDirectConnect) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
	}
}
