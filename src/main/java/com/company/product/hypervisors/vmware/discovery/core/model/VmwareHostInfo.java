/*
 * Holds the connection details for one VMware host: address, port, credentials, a free-ESX flag
 * and an optional proxy transporter host. It is a plain mutable object with no persistence. Its
 * setters return this so they can be chained, and the no-argument constructor leaves every field
 * unset.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.api.plugin.factory.services.rendering.GlobalRenderingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

public class VmwareHostInfo {
	private String host;
	private Integer port;
	private String username;
	private String password;
	private boolean freeEsx;
	private TransporterHost proxyHostInfo;

	public VmwareHostInfo() {
	}

	public VmwareHostInfo(String host, Integer port, String username, String password, boolean freeEsx, @N TransporterHost proxyHostInfo) {
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.freeEsx = freeEsx;
		this.proxyHostInfo = proxyHostInfo;
	}

	public boolean isFreeEsx() {
		return freeEsx;
	}

	public VmwareHostInfo setFreeEsx(boolean freeEsx) {
		this.freeEsx = freeEsx;
		return this;
	}

	public String getHost() {
		return host;
	}

	public VmwareHostInfo setHost(String host) {
		this.host = host;
		return this;
	}

	public Integer getPort() {
		return port;
	}

	public VmwareHostInfo setPort(Integer port) {
		this.port = port;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public VmwareHostInfo setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public VmwareHostInfo setPassword(String password) {
		this.password = password;
		return this;
	}

	public TransporterHost getProxyHostInfo() {
		return proxyHostInfo;
	}

	public VmwareHostInfo setProxyHostInfo(TransporterHost proxyHostInfo) {
		this.proxyHostInfo = proxyHostInfo;
		return this;
	}

	@Override
	public String toString() {
		// The password is passed through GlobalRenderingService instead of being printed as is,
		// and proxyHostInfo is left out.
		return "VmwareHostInfo{" + "host='" + host + '\'' + ", port=" + port + ", username='" + username + '\''
				+ ", password='" + GlobalRenderingService.obfuscatePassword(password) + '\'' + ", freeEsx=" + freeEsx
				+ '}';
	}
}
