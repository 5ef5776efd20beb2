/*
 * Static helpers that keep no state. One decides whether an operation keeps its session open; the
 * others turn absolute paths into paths relative to an opened application database.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.List;

/**
 * Helpers for item recovery from application databases opened in a recovery session.
 */
public final class OlrUtils {

    /**
     * Private, so the class is never instantiated and only its static methods are used.
     */
    private OlrUtils() {
    }

    /**
     * Whether the operation is a running download, forward or recovery, which keeps its session
     * alive and open.
     */
    public static boolean isProlongableOperationInProgress(ItemRecoveryOperation operation) {
        // A null operation, or any state other than STARTED, counts as not in progress, whatever
        // its request.
        if (operation == null || operation.getState() != ItemRecoveryOperation.STATE.STARTED) {
            return false;
        }
        Request request = operation.getRequest();
        return request instanceof DownloadRequest || request instanceof RecoveryRequest || request instanceof SessionRecoveryRequest;
    }

    /**
     * The path taken relative to the root of the application database opened at sessionPath;
     * a path outside it, or a database at the root, leaves the path as it is.
     */
    public static String olrAbsoluteToRelative(String sessionPath, String path) {
        // Nothing to strip: null inputs, an empty session path, the root "/" and paths that do not
        // start with the session path all come back unchanged.
        if (path == null || sessionPath == null || sessionPath.isEmpty() || "/".equals(sessionPath) || !path.startsWith(sessionPath)) {
            return path;
        }
        // Rejects a match on a mere name prefix. With sessionPath "/db", the path "/dbx/a" is kept
        // whole, while "/db/a" goes on to be shortened; a sessionPath ending in "/" needs no such
        // boundary check.
        if (path.length() > sessionPath.length() && !sessionPath.endsWith("/") && path.charAt(sessionPath.length()) != '/') {
            return path;
        }
        String relative = path.substring(sessionPath.length());
        // Examples: ("/db", "/db") gives "/", ("/db", "/db/a") gives "/a", and ("/db/", "/db/a")
        // leaves "a", which becomes "/a".
        return relative.isEmpty() ? "/" : (relative.startsWith("/") ? relative : "/" + relative);
    }

    /**
     * Converts each path in order into an array of the same length; a null list throws a
     * NullPointerException at size().
     */
    public static String[] olrAbsoluteToRelative(String sessionPath, List<String> paths) {
        String[] result = new String[paths.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = olrAbsoluteToRelative(sessionPath, paths.get(i));
        }
        return result;
    }
}
