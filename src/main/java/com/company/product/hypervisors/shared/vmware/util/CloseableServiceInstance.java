/*
 * Opens a vSphere API session as a side effect of construction and ends it in close, so the
 * object's lifetime bounds the session. The URL is built in a static helper because the super
 * constructor call has to come first. Registration with VimLoginService runs only after the login
 * done in super has succeeded.
 */
package com.company.product.hypervisors.shared.vmware.util;

import com.company.product.services.core.annotations.N;
import com.vmware.vim.idle.VimLoginService;
import com.vmware.vim.proxy.ProxyTransporterHostInfo;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

/**
 * A yavijava ServiceInstance that logs in to https://host:port/sdk when it is built and logs out
 * when it is closed, so it can be opened in a try-with-resources block. The session is registered
 * with VimLoginService, which logs it out should it be left open and idle.
 *
 * yavijava has no connection relayed through a transporter: a proxy transporter host info is
 * refused here.
 */
public class CloseableServiceInstance extends ServiceInstance implements AutoCloseable {

	private static final int DEFAULT_PORT = 443;

	public CloseableServiceInstance(String host, Integer port, String username, String password, boolean ignoreCert,
			@N ProxyTransporterHostInfo proxyHostInfo) throws RemoteException, MalformedURLException {
		super(toUrl(host, port, proxyHostInfo), username, password, ignoreCert);
		VimLoginService.touch(getServerConnection());
	}

	private static URL toUrl(String host, Integer port, @N ProxyTransporterHostInfo proxyHostInfo) throws MalformedURLException {
		if (proxyHostInfo != null) {
			throw new UnsupportedOperationException("vSphere connections to " + host + " relayed through the transporter "
					+ proxyHostInfo.getHost() + " are not supported");
		}
		// A null port falls back to 443. For example, host h with a null port gives an https URL
		// to h on port 443 with the path /sdk.
		return new URL("https", host, port == null ? DEFAULT_PORT : port, "/sdk");
	}

	@Override
	public void close() {
		getServerConnection().logout();
	}
}
