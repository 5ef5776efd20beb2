/*
 * Holds the status sent to the UI: a state, localized help text that may contain HTML spans, a
 * reason and a percent. Each setter returns the same object, so calls can be chained as
 * getSystemState does.
 */
package com.company.product.ui.actions.open;

public class SystemState {

	// =========================================================================================================================
	// CONSTS
	// =========================================================================================================================

	public enum STATE {

		STOPPED,    // when webapp was stopped

		RUNNING,    // when all booted successfully

		FAILED,        // when startup failed or the database connection is not valid

		STARTING,    // when server is starting

		/**
		 * Set while an update is in progress; progress is then carried in the help text.
		 */
		UPDATING,

		MAINTENANCE // the product has not enough free userdata space for work
	}

	// =========================================================================================================================
	// INSTANCE
	// =========================================================================================================================

	private STATE state;

	/**
	 * Localized text that may include HTML markup passed in through message arguments.
	 */
	private String help;

	private String reason;

	/**
	 * Not checked against the 0 to 100 range stated on getPercent.
	 */
	private float percent;

	// =========================================================================================================================
	// PUBLIC
	// =========================================================================================================================


	public String getReason() {
		return reason;
	}

	public SystemState setReason(String reason) {
		this.reason = reason;
		return this;
	}

	public String getHelp() {
		return help;
	}

	public SystemState setHelp(String help) {
		this.help = help;
		return this;
	}

	public SystemState setState(SystemState.STATE state) {
		this.state = state;
		return this;
	}

	public SystemState.STATE getState() {
		return state;
	}

	/**
	 *
	 * @return value from 0 to 100
	 */
	public float getPercent() {
		return percent;
	}

	public SystemState setPercent(float percent) {
		this.percent = percent;

		return this;
	}
}
