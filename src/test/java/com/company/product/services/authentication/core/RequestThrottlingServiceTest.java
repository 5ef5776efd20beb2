/*
 * Makes five wrong-password sign-ins for the admin account from the IPv6 loopback session and
 * reads the lock-out time from the last answer. It then waits, signs in with the right password
 * and expects the lock to hold with less time left.
 */
package com.company.product.services.authentication.core;

import com.company.product.bootstrap.RunningProgram;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The sign-in lock-out through the running program. The tries come from ::1, an address that no other test
 * signs in from (the lock-out counts by address).
 */
class RequestThrottlingServiceTest {

    /**
     * Pulls the digits after "waitTimeLeft": out of a JSON answer, and fails with the whole answer
     * shown if the field is absent.
     */
    private static long waitTimeLeft(String answer) {
        Matcher matcher = Pattern.compile("\"waitTimeLeft\":(\\d+)").matcher(answer);
        assertTrue(matcher.find(), answer);
        return Long.parseLong(matcher.group(1));
    }

    @Test
    void refusedTriesOfALockedOutAddressLeaveItsTimeLeft() throws Exception {
        // Skips instead of failing on hosts where no network interface holds the ::1 address.
        assumeTrue(NetworkInterface.getByInetAddress(InetAddress.getByName("::1")) != null, "no IPv6 loopback");
        RunningProgram.Session session = RunningProgram.get().session("[::1]");
        String wrong = "[\"" + RunningProgram.ADMIN + "\",\"wrong\",false]";
        String answer = "";
        for (int i = 0; i < 5; i++) {
            answer = session.router("AuthenticationManagement", "login", wrong);
        }
        long locked = waitTimeLeft(answer);
        assertTrue(locked > 0, answer);
        // The 1.5 s pause lets the remaining lock time drop, so the next answer must carry a
        // smaller waitTimeLeft.
        Thread.sleep(1500);
        // Even the right password is refused while locked: the answer must say FAIL_BLOCKED_WAIT
        // and keep the count at five failed attempts.
        answer = session.router("AuthenticationManagement", "login", "[\"" + RunningProgram.ADMIN + "\",\"" + RunningProgram.ADMIN_PASSWORD + "\",false]");
        assertTrue(answer.contains("\"result\":\"FAIL_BLOCKED_WAIT\"") && answer.contains("\"failedAttempts\":5")
                && waitTimeLeft(answer) < locked, answer);
    }
}
