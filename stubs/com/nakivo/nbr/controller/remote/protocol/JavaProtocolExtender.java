/*
 * Stand-in for the JavaProtocolExtender of the maker's plugin controller library, which no
 * registry serves: the kinds of Microsoft 365 entries, with the numbers the protocol gives them.
 */
package com.nakivo.nbr.controller.remote.protocol;

public final class JavaProtocolExtender {

	private JavaProtocolExtender() {
	}

	public enum EntryType {
		USER_MAILBOX(1),
		GROUP_MAILBOX(2),
		OTHER_MAILBOX(3),
		USER_ONE_DRIVE(4),
		SHARE_POINT_PERSONAL(5),
		SHARE_POINT_NON_PERSONAL(6),
		SHARE_POINT_GROUP(7),
		TEAMS(8);

		private final int id;

		EntryType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}
}
