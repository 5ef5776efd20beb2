/*
 * Keeps one CallerState per caller id in a single map, and every read or change happens while
 * synchronized on that map, so all callers share one lock. A try runs as beginAttempt, then the
 * work, then finishAttempt on the same thread, because finishAttempt ignores any thread other than
 * the one recorded at begin. Each call reads its limits from the settings before taking the lock,
 * then prunes the caller's old failures before judging. Caller ids that start with the LOGIN_2FA
 * request type name use the second-factor limits.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Limits the tries of each caller (a request type and an address): one try at a time, and after
 * too many failed tries within the history period the caller is locked out for the lockout time.
 * The second factor has its own maximum and lockout. The limits are the settings
 * system.auth.use.lockout, system.auth.max.login.attempt.count, system.auth.login.history.period,
 * system.auth.lockout.timeout and their 2FA counterparts (periods in minutes).
 */
@Service
public class RequestThrottlingService implements TenantLifecycleAware {

    /**
     * The LOGIN_2FA request type name plus an underscore marks a second-factor caller id; every
     * other id uses the sign-in limits.
     */
    private static final String TWO_FA_CALLER_PREFIX = AuthenticationService.REQUEST_TYPE.LOGIN_2FA.name() + "_";

    /**
     * Fallbacks for absent settings, counted in tries and minutes; MINUTE_MS turns the minute
     * values into milliseconds.
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 5;
    private static final int DEFAULT_HISTORY_MINUTES = 30;
    private static final int DEFAULT_LOCKOUT_MINUTES = 5;
    private static final long MINUTE_MS = 60_000L;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * beginAttempt adds the entries, and only a successful finish removes one.
     */
    private final Map<String, CallerState> callers = new HashMap<>();

    /**
     * ATTEMPT_REACHED means the caller is locked out; OTHER_IN_PROGRESS means a try of the same
     * caller is already running.
     */
    public enum RESULT {
        OK,
        OTHER_IN_PROGRESS,
        ATTEMPT_REACHED
    }

    @AllArgsConstructor
    @Getter
    public static class BeginAttemptResponse {
        private final RESULT result;

        public boolean isOk() {
            return result == RESULT.OK;
        }
    }

    /**
     * The state of a caller, read against the sign-in limits and against the second-factor limits.
     */
    @AllArgsConstructor
    @Getter
    public static class CanAttemptResponse {
        /**
         * The fields come in pairs, first for the sign-in limits and then for the second-factor
         * limits, always built from the same failure list and lockout time.
         */
        private final boolean possible;
        private final int failedAttempts;
        private final long secondsLeft;
        private final boolean possible2fa;
        private final int failedAttempts2fa;
        private final long secondsLeft2fa;
    }

    private static class CallerState {
        /**
         * Failure times in milliseconds, oldest first, so pruning takes them from the front.
         */
        private final Deque<Long> failures = new ArrayDeque<>();
        /**
         * Millisecond time at which the lockout ends; zero means there is no lockout.
         */
        private long blockedUntil;
        /**
         * The thread whose try runs, null when none.
         */
        private Thread attempt;
    }

    /**
     * One reading of the settings for a single kind of try. maxAttempts is at least 1, and both
     * periods are in milliseconds.
     */
    private static class Limits {
        private final boolean enabled;
        private final int maxAttempts;
        private final long historyMs;
        private final long lockoutMs;

        Limits(boolean enabled, int maxAttempts, long historyMs, long lockoutMs) {
            this.enabled = enabled;
            this.maxAttempts = maxAttempts;
            this.historyMs = historyMs;
            this.lockoutMs = lockoutMs;
        }
    }

    /**
     * Pruning here uses the limits that the id's prefix selects, so the history period of the
     * matching kind decides which failures are counted.
     */
    public CanAttemptResponse canAttempt(String callerId) {
        Limits limits = readLimits(false);
        Limits limits2fa = readLimits(true);
        long now = System.currentTimeMillis();
        synchronized (callers) {
            CallerState state = callers.get(callerId);
            if (state == null) {
                // An unknown caller has no failures and no lockout.
                return new CanAttemptResponse(true, 0, 0, true, 0, 0);
            }
            prune(state, isTwoFa(callerId) ? limits2fa : limits, now);
            int failed = state.failures.size();
            long secondsLeft = secondsLeft(state, now);
            // Only the lockout decides whether a try is possible; a failure count below the
            // maximum still allows one. With lockout disabled, possible is forced true and
            // secondsLeft reported as zero, while the failure count is still reported.
            boolean possible = secondsLeft == 0;
            return new CanAttemptResponse(possible || !limits.enabled, failed, limits.enabled ? secondsLeft : 0,
                    possible || !limits2fa.enabled, failed, limits2fa.enabled ? secondsLeft : 0);
        }
    }

    /**
     * Starts a try. It is refused while another try of the caller runs and while the caller is
     * locked out. Each try that starts must be ended by {@link #finishAttempt}.
     */
    public BeginAttemptResponse beginAttempt(String callerId) {
        Limits limits = readLimits(isTwoFa(callerId));
        long now = System.currentTimeMillis();
        synchronized (callers) {
            // The entry is created on the first try so that finishAttempt has a state to record
            // into.
            CallerState state = callers.computeIfAbsent(callerId, id -> new CallerState());
            // Checked before pruning and the lockout, so a running try is reported as in progress
            // even while the caller is locked out.
            if (state.attempt != null) {
                return new BeginAttemptResponse(RESULT.OTHER_IN_PROGRESS);
            }
            prune(state, limits, now);
            // With lockout disabled a caller may always try; only the one-try-at-a-time rule
            // remains.
            if (limits.enabled && secondsLeft(state, now) > 0) {
                return new BeginAttemptResponse(RESULT.ATTEMPT_REACHED);
            }
            // Recording the thread makes the try its own. A try that is never finished keeps every
            // later begin of this caller at OTHER_IN_PROGRESS.
            state.attempt = Thread.currentThread();
            return new BeginAttemptResponse(RESULT.OK);
        }
    }

    /**
     * Ends the try that this thread began. A success forgets the caller's failures; a failure is
     * counted, and the one that reaches the maximum locks the caller out. A try that was refused
     * never began: ending it changes nothing.
     */
    public void finishAttempt(String callerId, boolean success) {
        Limits limits = readLimits(isTwoFa(callerId));
        long now = System.currentTimeMillis();
        synchronized (callers) {
            CallerState state = callers.get(callerId);
            // This also covers a refused begin, which never recorded the current thread.
            if (state == null || state.attempt != Thread.currentThread()) {
                return;
            }
            state.attempt = null;
            if (success) {
                // Removing the whole entry clears the failures and any lockout at once.
                callers.remove(callerId);
                return;
            }
            // Pruning before adding means only failures within the history period count toward the
            // maximum.
            prune(state, limits, now);
            state.failures.addLast(now);
            // Example: maximum 5, history 30 min, lockout 5 min. The fifth failure within 30
            // minutes sets blockedUntil to now plus 300000 ms. Once that time has passed, prune
            // clears the failures and the count starts again from zero.
            if (limits.enabled && state.failures.size() >= limits.maxAttempts) {
                state.blockedUntil = now + limits.lockoutMs;
            }
        }
    }

    private static boolean isTwoFa(String callerId) {
        // A null id counts as a sign-in caller.
        return callerId != null && callerId.startsWith(TWO_FA_CALLER_PREFIX);
    }

    /**
     * Forgets the failures older than the history period and, once a lockout is over, the failures
     * that caused it.
     */
    private static void prune(CallerState state, Limits limits, long now) {
        // A lockout that has ended clears the whole history, so the next failure starts a fresh
        // count instead of locking the caller again at once.
        if (state.blockedUntil != 0 && state.blockedUntil <= now) {
            state.blockedUntil = 0;
            state.failures.clear();
        }
        // Only failures strictly older than now minus the period go; a failure exactly on the
        // boundary is kept.
        while (!state.failures.isEmpty() && state.failures.peekFirst() < now - limits.historyMs) {
            state.failures.pollFirst();
        }
    }

    private static long secondsLeft(CallerState state, long now) {
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms gives
        // 1, so a running lockout never shows 0.
        return state.blockedUntil > now ? (state.blockedUntil - now + 999) / 1000 : 0;
    }

    private Limits readLimits(boolean twoFa) {
        // One lockout switch serves both kinds. Only the maximum and the lockout time have
        // second-factor settings; the history period is shared.
        boolean enabled = settingsService.getBooleanValue(SettingsConstants.SYSTEM_AUTH_USE_LOCKOUT, true);
        int max = settingsService.getIntegerValue(twoFa ? SettingsConstants.SYSTEM_AUTH_MAX_LOGIN_2FA_ATTEMPT_COUNT
                : SettingsConstants.SYSTEM_AUTH_MAX_LOGIN_ATTEMPT_COUNT, DEFAULT_MAX_ATTEMPTS);
        int history = settingsService.getIntegerValue(SettingsConstants.SYSTEM_AUTH_LOGIN_HISTORY_PERIOD, DEFAULT_HISTORY_MINUTES);
        int lockout = settingsService.getIntegerValue(twoFa ? SettingsConstants.SYSTEM_AUTH_LOCKOUT_2FA_TIMEOUT
                : SettingsConstants.SYSTEM_AUTH_LOCKOUT_TIMEOUT, DEFAULT_LOCKOUT_MINUTES);
        // A maximum below 1 is raised to 1, so one failure is then enough to lock. The minute
        // values are multiplied as long, so 30 minutes gives 1800000 ms.
        return new Limits(enabled, Math.max(1, max), history * MINUTE_MS, lockout * MINUTE_MS);
    }
}
