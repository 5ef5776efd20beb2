/*
 * Stand-in for org.boris.winrun4j.AbstractService (WinRun4J, the Windows service launcher; no
 * registry serves it). The launcher starts the service through serviceMain(...) and reports
 * service control requests (stop, shutdown) through serviceRequest(int); the service polls
 * isShutdown() to learn that it must stop. Outside Windows nothing calls serviceRequest, and
 * the program stops through its signal handlers instead.
 */
package org.boris.winrun4j;

public abstract class AbstractService {

	/** Service control codes that ask the service to stop. */
	public static final int SERVICE_CONTROL_STOP = 1;
	public static final int SERVICE_CONTROL_SHUTDOWN = 5;

	private volatile boolean shutdown;

	public abstract int serviceMain(String[] args) throws ServiceException;

	/** Called by the launcher for each service control request; stop and shutdown end the service. */
	public int serviceRequest(int control) throws ServiceException {
		if (control == SERVICE_CONTROL_STOP || control == SERVICE_CONTROL_SHUTDOWN) {
			shutdown = true;
		}
		return 0;
	}

	public boolean isShutdown() {
		return shutdown;
	}
}
