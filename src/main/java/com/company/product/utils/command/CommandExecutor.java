/*
 * Common contract for running a command request and getting back its exit code and output, whether
 * the command runs locally or through the SSH service.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.IOException;

/**
 * Runs shell commands, on this machine or on another over SSH.
 */
public interface CommandExecutor {

    ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException;
}
