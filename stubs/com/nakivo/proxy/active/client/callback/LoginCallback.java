/*
 * Stand-in for the LoginCallback of the maker's proxy library, which no registry serves: told when
 * an active transporter has connected and logged in.
 */
package com.nakivo.proxy.active.client.callback;

import com.nakivo.proxy.active.client.ActiveProxyClient;

@FunctionalInterface
public interface LoginCallback {

	void onLogin(ActiveProxyClient client);
}
