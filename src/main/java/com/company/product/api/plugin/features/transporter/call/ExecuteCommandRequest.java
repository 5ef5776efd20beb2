/*
 * Carries one command run: its credentials, its arguments, the stream for its output, and the stop
 * listener of the running job.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import java.io.OutputStream;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Runs a command on a transporter, or on the agent reached through it, as the given user. The
 * command's output is written to the output stream. The execute timeout is in seconds; without
 * one the transporter's default applies.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteCommandRequest {

    public enum TARGET {TRANSPORTER, AGENT}

    private TransporterHostInfo hostInfo;
    private String username;
    /**
     * toString leaves this out, together with the output stream and the listener.
     */
    private String password;
    private String command;
    /**
     * Stored as given; toString prints it with Arrays.toString, e.g. [-a, /tmp], or null.
     */
    private String[] arguments;
    private OutputStream outputStream;
    private JobStopListener stopListener;
    private TARGET target;
    /**
     * No constructor sets this, so it stays null, and the transporter's default applies, until
     * setExecuteTimeout is called.
     */
    private Integer executeTimeout;

    /**
     * Runs on the transporter itself; use the longer constructor with TARGET.AGENT to reach the
     * agent.
     */
    public ExecuteCommandRequest(TransporterHostInfo hostInfo, String username, String password, String command,
                                 String[] arguments, OutputStream outputStream, JobStopListener stopListener) {
        this(hostInfo, username, password, command, arguments, outputStream, stopListener, TARGET.TRANSPORTER);
    }

    public ExecuteCommandRequest(TransporterHostInfo hostInfo, String username, String password, String command,
                                 String[] arguments, OutputStream outputStream, JobStopListener stopListener, TARGET target) {
        this.hostInfo = hostInfo;
        this.username = username;
        this.password = password;
        this.command = command;
        this.arguments = arguments;
        this.outputStream = outputStream;
        this.stopListener = stopListener;
        this.target = target;
    }

    /**
     * Shows the host, user, command, arguments, target and timeout, but never the password or the
     * rest of the TransporterHostInfo.
     */
    @Override
    public String toString() {
        return "ExecuteCommandRequest[host=" + (hostInfo == null ? null : hostInfo.getHost()) + ", username=" + username
                + ", command=" + command + ", arguments=" + Arrays.toString(arguments) + ", target=" + target
                + ", executeTimeout=" + executeTimeout + "]";
    }
}
