/*
 * Sorts a caught failure into access denied, refused login or timeout by its class alone, without
 * looking at causes, so a wrapped exception matches none of them. A null argument also matches
 * none, since instanceof is false for null.
 */
package com.company.product.services.deploy.ssh.util;

import com.company.product.services.deploy.ssh.exception.AuthenticationMethodFailed;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.deploy.ssh.exception.TimeoutException;
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;

import java.net.SocketTimeoutException;

/**
 * Tells the SSH failures apart, for the reasons shown to the user.
 */
public final class SshUtils {

    private SshUtils() {
    }

    /** The user logged in but may not do what was asked (sudo). */
    public static boolean isAccessDeniedException(Throwable t) {
        return t instanceof UserNotAllowException;
    }

    /** The login itself was refused. */
    public static boolean isNotAuthorizedException(Throwable t) {
        return t instanceof InvalidCredentialsException || t instanceof AuthenticationMethodFailed;
    }

    public static boolean isTimeoutException(Throwable t) {
        // A plain java.net SocketTimeoutException counts as a timeout too, not only the program's
        // own TimeoutException.
        return t instanceof TimeoutException || t instanceof SocketTimeoutException;
    }
}
