/*
 * Stand-in for the AcceptResult of the maker's proxy library, which no registry serves: whether an
 * active transporter was accepted and, if not, why.
 */
package com.nakivo.proxy.connection;

public class AcceptResult {

	public enum REASON {
		DISCONNECTED,
		INVALID_PASSWORD,
		TIMEOUT
	}

	private final boolean accepted;
	private final REASON reason;

	public AcceptResult(boolean accepted, REASON reason) {
		this.accepted = accepted;
		this.reason = reason;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public REASON getReason() {
		return reason;
	}
}
