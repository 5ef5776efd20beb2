/*
 * Carries one remote command and its run options from the caller to the code that executes it. A
 * Builder holds a connection, a stop listener and per-service defaults. The caller adjusts the
 * per-command options on it and calls build(command), which copies every option into a fresh
 * request. build does not reset, so options set for one command stay in force for the next until
 * reset is called. setDefaults and setShellDefaults also end with a reset, which drops any
 * per-command changes made before them. The request then answers the time limit in seconds and
 * whether an exit code counts as success.
 */
package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import com.company.product.services.core.progress.StopListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A shell command to run on a connected host, with how to run it: through sudo or not, how long
 * it may take, and which exit codes count as success. Made by {@link Builder}.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ExecuteRequest {

    public enum SUDO_MODE {
        /** Run the command as the logged-in user. */
        SKIP,
        /** Run through sudo, which must not ask for a password. */
        USE,
        /** Run through sudo, giving it the password on its input. */
        USE_WITH_PASSWORD
    }

    private Connection connection;
    /** Stops waiting for the command when it reports a stop. */
    private StopListener stopListener;
    private String command;
    private SUDO_MODE sudoMode = SUDO_MODE.SKIP;
    /**
     * Copied from the builder in every mode, also when the mode does not use it.
     */
    private String sudoPassword;
    /** Milliseconds the command may run; 0 or less waits for ever. */
    private int maxExecTimeout;
    /** Whether the command runs inside {@code bash -c}. */
    private boolean useBash = true;
    /** Whether the command is wrapped in quotes for the shell that runs it. */
    private boolean useCommandWrap = true;
    /** Whether the command holds a secret and is not to be logged. */
    private boolean securitySensitiveCommand;
    /** Whether the output holds a secret and is not to be logged. */
    private boolean securitySensitiveStdout;
    /**
     * Exit codes besides 0 that count as success. The builder never passes null here, so
     * isSuccessExitCode can call contains without a check.
     */
    private Set<Integer> additionalSuccessExitCodes = Collections.emptySet();

    /**
     * The time limit in whole seconds, rounded up, or null without a limit.
     */
    public Integer getTimeout() {
        // Milliseconds are rounded up to whole seconds: 1500 gives (1500 + 999) / 1000 = 2, 1000
        // gives 1, and 1 gives 1. A value of 0 or below gives null, and values within 999 of
        // Integer.MAX_VALUE wrap the sum to a negative number of seconds.
        return maxExecTimeout > 0 ? (maxExecTimeout + 999) / 1000 : null;
    }

    public boolean isSuccessExitCode(Integer exitCode) {
        // Exit code 0 always succeeds. With extra codes {1, 3}, 1 gives true and 2 gives false; a
        // null exit code gives false.
        return exitCode != null && (exitCode == 0 || additionalSuccessExitCodes.contains(exitCode));
    }

    /**
     * Keeps the connection and the defaults that the SSH service configured (sudo), and builds
     * one request a command; {@link #reset()} brings the per-command options back to those
     * defaults.
     */
    @Getter
    @Accessors(chain = true)
    public static class Builder {

        /**
         * Shared by every request this builder builds; reset leaves both as they are.
         */
        @Setter
        private Connection connection;
        @Setter
        private StopListener stopListener;
        /**
         * The values that reset copies into the per-command fields below. They have no setters;
         * only setDefaults and setShellDefaults change them.
         */
        private SUDO_MODE defaultSudoMode = SUDO_MODE.SKIP;
        private String defaultSudoPassword;
        private int defaultMaxExecTimeout;
        private boolean defaultUseBash = true;
        private boolean defaultUseCommandWrap = true;

        /**
         * The per-command options that build reads. Each has a setter, and reset puts each back to
         * its default.
         */
        @Setter
        private SUDO_MODE sudoMode = SUDO_MODE.SKIP;
        @Setter
        private String sudoPassword;
        @Setter
        private int maxExecTimeout;
        @Setter
        private boolean useBash = true;
        @Setter
        private boolean useCommandWrap = true;
        /**
         * These flags have no default of their own: reset always clears them to false.
         */
        @Setter
        private boolean securitySensitiveCommand;
        @Setter
        private boolean securitySensitiveStdout;
        private Set<Integer> additionalSuccessExitCodes = Collections.emptySet();

        /**
         * Sets the sudo mode, password and time limit that each command starts with after
         * {@link #reset()}.
         */
        public Builder setDefaults(SUDO_MODE sudoMode, String sudoPassword, int maxExecTimeout) {
            // A null mode falls back to SKIP.
            this.defaultSudoMode = sudoMode == null ? SUDO_MODE.SKIP : sudoMode;
            this.defaultSudoPassword = sudoPassword;
            this.defaultMaxExecTimeout = maxExecTimeout;
            // Returning reset() applies the new defaults at once, and also drops any per-command
            // option set before this call.
            return reset();
        }

        /**
         * Sets whether commands run inside a shell by default (not so on a Windows host).
         */
        public Builder setShellDefaults(boolean useBash, boolean useCommandWrap) {
            this.defaultUseBash = useBash;
            this.defaultUseCommandWrap = useCommandWrap;
            return reset();
        }

        public Builder setAdditionalSuccessExitCodes(Set<Integer> additionalSuccessExitCodes) {
            // Copying keeps the caller's later changes to its set from reaching requests. Null
            // means no extra codes.
            this.additionalSuccessExitCodes = additionalSuccessExitCodes == null
                    ? Collections.emptySet() : new HashSet<>(additionalSuccessExitCodes);
            return this;
        }

        /**
         * Restores the per-command options and keeps the connection and stop listener. Extra exit
         * codes and the sensitivity flags have no default, so they go back to none.
         */
        public Builder reset() {
            sudoMode = defaultSudoMode;
            sudoPassword = defaultSudoPassword;
            maxExecTimeout = defaultMaxExecTimeout;
            useBash = defaultUseBash;
            useCommandWrap = defaultUseCommandWrap;
            securitySensitiveCommand = false;
            securitySensitiveStdout = false;
            // A new empty set is assigned rather than clearing the old one, so requests already
            // built with the old set keep their codes.
            additionalSuccessExitCodes = Collections.emptySet();
            return this;
        }

        public ExecuteRequest build(String command) {
            // Every option is copied from the builder's current state. The extra exit code set is
            // shared by reference, which holds because the builder only ever replaces that set and
            // never changes it in place.
            return new ExecuteRequest()
                    .setConnection(connection)
                    .setStopListener(stopListener)
                    .setCommand(command)
                    .setSudoMode(sudoMode)
                    .setSudoPassword(sudoPassword)
                    .setMaxExecTimeout(maxExecTimeout)
                    .setUseBash(useBash)
                    .setUseCommandWrap(useCommandWrap)
                    .setSecuritySensitiveCommand(securitySensitiveCommand)
                    .setSecuritySensitiveStdout(securitySensitiveStdout)
                    .setAdditionalSuccessExitCodes(additionalSuccessExitCodes);
        }
    }
}
