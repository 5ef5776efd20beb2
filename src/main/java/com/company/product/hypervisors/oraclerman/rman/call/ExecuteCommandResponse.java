/*
 * Holds the outcome of an RMAN command: a result, an optional exit code and the captured output.
 * The static factories success, failed and stopped build it.
 */
package com.company.product.hypervisors.oraclerman.rman.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Response object for Oracle RMAN to forward executed command result status
 * 
 *
 */
@ToString
@Getter
@Setter
@Accessors(chain=true)
public class ExecuteCommandResponse {
	/**
	 * Null on an instance made without a factory, and then isSuccess is false.
	 */
	private RESULT result;
	private Integer exitCode;
	private String output;

	/**
	 * Leaves exitCode null.
	 */
	public static ExecuteCommandResponse success(String output) {
		return new ExecuteCommandResponse()
				.setResult(RESULT.SUCCESS)
				.setOutput(output);
	}

	public static ExecuteCommandResponse failed(String output, Integer exitCode) {
		return new ExecuteCommandResponse()
				.setResult(RESULT.FAILED)
				.setExitCode(exitCode)
				.setOutput(output);
	}

	public static ExecuteCommandResponse stopped(String output, Integer exitCode) {
		return new ExecuteCommandResponse()
				.setResult(RESULT.STOPPED)
				.setExitCode(exitCode)
				.setOutput(output);
	}

	public boolean isSuccess() {
		return RESULT.SUCCESS.equals(result);
	}

	/**
	 * True for any result other than SUCCESS, including STOPPED and null, so a stopped response is
	 * both failed and stopped.
	 */
	public boolean isFailed() {
		return !isSuccess();
	}

	public boolean isStopped() {
		return RESULT.STOPPED.equals(result);
	}

	/**
	 * Changes only the result; the exit code and output are kept.
	 */
	public ExecuteCommandResponse setFailed() {
		result = RESULT.FAILED;
		return this;
	}

	public enum RESULT {
		SUCCESS,
		FAILED,
		STOPPED
	}
}
