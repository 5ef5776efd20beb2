/*
 * Stand-in for org.boris.winrun4j.ServiceException (WinRun4J, the Windows service launcher; no
 * registry serves it): the error a service reports to the launcher.
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
