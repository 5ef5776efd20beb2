/*
 * Stand-in for the DisconnectedCallback of the maker's proxy library, which no registry serves:
 * told when the connection of an active transporter is gone.
 */
package com.nakivo.proxy.active.client.callback;

import com.nakivo.proxy.active.client.ActiveProxyClient;

@FunctionalInterface
public interface DisconnectedCallback {

	void onDisconnected(ActiveProxyClient client);
}
