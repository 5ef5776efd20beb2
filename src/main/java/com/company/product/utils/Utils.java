/*
 * Static helpers that share no state: walking a throwable's cause chain to describe it or to
 * classify it as a network or permission failure, sleeping and interrupting threads without
 * passing on their exceptions, and small value conversions such as a null-tolerant sum, an MD5 hex
 * digest and a file-name-safe VM name. getDescription builds on getRootCause and getMessage.
 * getLogDescription puts that short text on its first line, ahead of the full stack trace. Every
 * cause walk keeps a set of visited throwables, so a chain that loops back on itself ends instead
 * of spinning forever.
 */
package com.company.product.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

/**
 * Helpers for errors, threads and small values.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The innermost cause of the throwable, or the throwable itself when it has none.
     */
    public static Throwable getRootCause(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        // Visited throwables; the loop stops at the first one seen twice. For A caused by B caused
        // by A, it steps A to B to A and then stops, since A is already in the set, so A is
        // returned.
        Set<Throwable> seen = new HashSet<>();
        Throwable current = throwable;
        // A throwable whose cause is itself ends the walk at once, and a throwable with no cause
        // is returned as it is.
        while (current.getCause() != null && current.getCause() != current && seen.add(current)) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * The throwable's own message, or its class name when it has none.
     */
    public static String getMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // A message of only blanks counts as none, so an exception made with " " is shown by its
        // simple class name, for example IOException.
        String message = throwable.getLocalizedMessage();
        return message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * A short description of an error for users: the message of its root cause, or the root
     * cause's class name when it has no message.
     */
    public static String getDescription(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Only the innermost throwable is described: an IOException wrapping a ConnectException
        // whose message is "Connection refused" gives "Connection refused".
        return getMessage(getRootCause(throwable));
    }

    /**
     * A full description of an error for the logs: the class and message of the throwable and of
     * each of its causes, and the stack trace.
     */
    public static String getLogDescription(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // printStackTrace writes every "Caused by" section, so the causes' classes and messages
        // come from here. A PrintWriter over a Writer adds no buffer, so the text is already in
        // the StringWriter without a flush.
        throwable.printStackTrace(new PrintWriter(writer));
        return getDescription(throwable) + System.lineSeparator() + writer;
    }

    /**
     * Whether the throwable or one of its causes is a failure to reach or talk to another host.
     */
    public static boolean isConnectionException(Throwable throwable) {
        Set<Throwable> seen = new HashSet<>();
        // The throwable comes first, then each cause in turn. A null throwable gives false, and
        // the set ends a chain that loops.
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            // Any SocketException counts, which takes in ConnectException and
            // NoRouteToHostException as subclasses and also, for example, a reset connection.
            // Timeouts and unknown hosts are separate classes, so they are listed on their own.
            if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException || t instanceof SocketException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the throwable or one of its causes is a refused access to a file or folder.
     */
    public static boolean isFolderPermissionIssue(Throwable throwable) {
        Set<Throwable> seen = new HashSet<>();
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof AccessDeniedException || t instanceof SecurityException) {
                return true;
            }
            // Refused access that arrives as some other exception type is caught through its
            // message text. Locale.ROOT keeps the lower-casing independent of the default locale,
            // so "Access Is Denied" matches on any system.
            String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("permission denied") || message.contains("access is denied") || message.contains("access denied")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sleeps for the milliseconds; an interruption ends the sleep early and is not passed on.
     */
    public static void sleepPeacefully(long millis) {
        // Catching InterruptedException clears the thread's interrupted status, and it is not set
        // again, so callers can't tell that the sleep was cut short. A negative value makes
        // Thread.sleep throw IllegalArgumentException, which is not caught.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            /* woken early: go on */
        }
    }

    /**
     * Interrupts the thread, if there is one.
     */
    public static void interruptPeacefully(Thread thread) {
        if (thread == null) {
            return;
        }
        try {
            // interrupt may throw SecurityException when the caller is not allowed to modify the
            // thread; that exception is swallowed and the thread keeps running.
            thread.interrupt();
        } catch (SecurityException e) {
            /* not allowed to interrupt it: leave it */
        }
    }

    /**
     * The sum of the values, a missing value counting as 0.
     */
    public static int sum(Integer... values) {
        int sum = 0;
        if (values != null) {
            for (Integer value : values) {
                // sum(2, null, 3) gives 5, and a null array gives 0. The int sum wraps on
                // overflow: Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
                sum += value == null ? 0 : value;
            }
        }
        return sum;
    }

    /**
     * The MD5 hash of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String md5(String text) {
        try {
            // Every Java platform must provide MD5, so the catch below is not expected to run. A
            // null text throws NullPointerException from getBytes.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The 16-byte digest becomes 32 lower-case hex characters.
            return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new random password.
     */
    public static String createPassword() {
        return PasswordGenerator.generatePassword();
    }

    /**
     * The VM name as the product keeps it: without surrounding blanks, and with the characters
     * that can't stand in a file or folder name (path separators and control characters) replaced
     * by "_".
     */
    public static String patchNameOfVm(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder patched = new StringBuilder(name.length());
        // trim first removes blanks and control characters at both ends, and inner ones are then
        // replaced. A tab, then vm1/a\b, then a newline becomes vm1_a_b. After trimming the length
        // is kept, one character out for each character in.
        for (char c : name.trim().toCharArray()) {
            patched.append(c == '/' || c == '\\' || Character.isISOControl(c) ? '_' : c);
        }
        return patched.toString();
    }
}
