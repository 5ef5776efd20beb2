/*
 * Stand-in for the ActionException of the maker's plugin controller library, which no registry
 * serves: an action of a plugin failed, for one of the reasons the program tells apart.
 */
package com.nakivo.nbr.controller.execution;

public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum FailureReason {
		GENERIC("The action failed."),
		STOPPED("The action was stopped."),
		TRANSPORTER_CACHE_FOLDER_TMP_NO_SPACE("There is not enough space in the temporary folder of the transporter cache."),
		MS_EWS_QUOTA_EXCEEDED("The Exchange Web Services quota is exceeded."),
		DISABLED_MAILBOX_PLACE("The mailbox to recover to is disabled.");

		private final String message;

		FailureReason(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private final FailureReason reason;

	public ActionException(FailureReason reason) {
		super(reason.getMessage());
		this.reason = reason;
	}

	public ActionException(FailureReason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public FailureReason getReason() {
		return reason;
	}
}
