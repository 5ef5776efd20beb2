/*
 * Stand-in for com.vmware.vim.idle.VimLoginService (the vSphere session keeper of the maker's
 * vSphere binding, which no registry serves). It remembers the vSphere sessions that were opened
 * and when each was last used, and logs out the ones that stayed idle too long, so that sessions
 * do not pile up on the vCenter Server.
 */
package com.vmware.vim.idle;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.vmware.vim25.mo.ServerConnection;

public final class VimLoginService {

	private static final Map<ServerConnection, Long> LAST_USE = new ConcurrentHashMap<>();
	private static volatile Logger logger = Logger.getLogger(VimLoginService.class.getName());

	private VimLoginService() {
	}

	public static void setLogger(Logger logger) {
		VimLoginService.logger = logger;
	}

	/** Records that a session was opened or used now. */
	public static void touch(ServerConnection connection) {
		LAST_USE.put(connection, System.currentTimeMillis());
	}

	/** Logs out every session that has not been used for longer than maxIdleMillis. */
	public static void logoutOlderThan(long maxIdleMillis) {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<ServerConnection, Long>> it = LAST_USE.entrySet().iterator(); it.hasNext();) {
			Map.Entry<ServerConnection, Long> entry = it.next();
			if (now - entry.getValue() > maxIdleMillis) {
				it.remove();
				ServerConnection connection = entry.getKey();
				try {
					connection.logout();
					logger.log(Level.INFO, "Logged out the idle vSphere session of " + connection.getUsername() + " at " + connection.getUrl());
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Cannot log out the vSphere session at " + connection.getUrl() + ": " + e);
				}
			}
		}
	}
}
