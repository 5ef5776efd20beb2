/*
 * Checks that LocalCommandExecutor stops a shell command that outlives the limit set on its
 * request. The command sleeps for 8 seconds, and the test expects exit code -1 and a return within
 * 6 seconds.
 */
package com.company.product.utils.command;

import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalCommandExecutorTest {

    @Test
    void commandRunningPastItsTimeLimitIsStopped() throws Exception {
        LocalCommandExecutor executor = new LocalCommandExecutor(LoggerFactory.getLogger(getClass()), LoggerFactory.getLogger(getClass()));
        long start = System.currentTimeMillis();
        ExecuteResponse response = executor.execCmd(new ExecuteRequest.Builder().setMaxExecTimeout(1000).build("echo started; sleep 8"));
        assertEquals(-1, response.getExitCode().intValue());
        // Any time under 6000 ms proves that the 8-second sleep was cut short.
        assertTrue(System.currentTimeMillis() - start < 6000);
    }
}
