/*
 * Stand-in for the PrimaryProtocolExtender of the maker's plugin controller library, which no
 * registry serves: the commands of PrimaryProtocol requests on the active direct connect socket.
 * None of the codes is a Status state number (see PrimaryProtocol).
 */
package com.nakivo.nbr.controller.remote.protocol;

public final class PrimaryProtocolExtender {

	private PrimaryProtocolExtender() {
	}

	public enum Command {
		/** Transporter to director: log in; the details carry the transporter's data as JSON. */
		LOGIN(144),
		/** Director to transporter: are you there? Answered with an IN_PROGRESS status of the same id. */
		PING(145),
		/** Director to transporter: take this certificate fingerprint (in the details). */
		UPDATE_FINGERPRINT(146),
		/** Either way: a new socket for the request of this id. */
		NEW_SOCKET(147);

		private final int code;

		Command(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
