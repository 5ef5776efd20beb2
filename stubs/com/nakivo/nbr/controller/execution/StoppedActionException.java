/*
 * Stand-in for the StoppedActionException of the maker's plugin controller library, which no
 * registry serves: the action was stopped on request.
 */
package com.nakivo.nbr.controller.execution;

public class StoppedActionException extends ActionException {

	private static final long serialVersionUID = 1L;

	public StoppedActionException() {
		super(FailureReason.STOPPED);
	}
}
