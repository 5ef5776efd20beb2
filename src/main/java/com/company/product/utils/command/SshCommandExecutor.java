/*
 * Adapts the SSH service to CommandExecutor so callers run remote commands exactly as local ones.
 * Each request goes unchanged to the service's execCmd, and its response comes back as is.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import java.io.IOException;

/**
 * Runs the commands on the host that the SSH service is connected to.
 */
public class SshCommandExecutor implements CommandExecutor {

    private final RemoteConsoleCommunicationService ssh;

    public SshCommandExecutor(RemoteConsoleCommunicationService ssh) {
        this.ssh = ssh;
    }

    @Override
    public ExecuteResponse execCmd(ExecuteRequest request) throws IOException, InterruptedException {
        return ssh.execCmd(request);
    }
}
