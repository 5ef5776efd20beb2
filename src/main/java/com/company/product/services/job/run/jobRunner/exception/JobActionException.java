/*
 * Carries a canRetry flag fixed at construction and read through isCanRetry. Every constructor
 * without a canRetry argument sets the flag to true, including the one taking suppression and
 * stack-trace switches. Callers see the failure as retryable unless it was built with false
 * explicitly.
 */
package com.company.product.services.job.run.jobRunner.exception;

/** 
 * Indicates that the action did not succeed and the exception 
 * should define if job run retry is applicable for that failure. <br>
 **/
public class JobActionException extends Exception {

	private final static boolean CAN_RETRY_DEFAULT_VALUE = true;

	private final boolean canRetry;

	public JobActionException() {
		super();
		this.canRetry = CAN_RETRY_DEFAULT_VALUE;
	}

	public JobActionException(boolean canRetry) {
		super();
		this.canRetry = canRetry;
	}

	public JobActionException(String message) {
		super(message);
		this.canRetry = CAN_RETRY_DEFAULT_VALUE;
	}

	public JobActionException(String message, boolean canRetry) {
		super(message);
		this.canRetry = canRetry;
	}

	public JobActionException(String message, Throwable cause, boolean canRetry) {
		super(message, cause);
		this.canRetry = canRetry;
	}

	public JobActionException(Throwable cause) {
		super(cause);
		this.canRetry = CAN_RETRY_DEFAULT_VALUE;
	}

	public JobActionException(Throwable cause, boolean canRetry) {
		super(cause);
		this.canRetry = canRetry;
	}

	/**
	 * enableSuppression and writableStackTrace go straight to Exception; canRetry cannot be chosen
	 * with this constructor.
	 */
	public JobActionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.canRetry = CAN_RETRY_DEFAULT_VALUE;
	}

	public boolean isCanRetry() {
		return canRetry;
	}

}
