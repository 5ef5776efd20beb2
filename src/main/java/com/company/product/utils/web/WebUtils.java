/*
 * Helpers for the embedded web server. They report whether its connector uses APR, whether a
 * failure is the client hanging up, and wrap a response stream so it writes under a captured
 * Spring Security context.
 */
package com.company.product.utils.web;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.utils.tomcat.CustomCatalina;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

import org.apache.catalina.connector.ClientAbortException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Helpers for the web server and its responses.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Whether the web server's secure connector runs on the native APR library, which reads the
     * certificate from PEM files instead of the keystore.
     */
    public static boolean isUsingApr() {
        CustomCatalina catalina = Bootstrap.getCatalina();
        // A missing server counts as not using APR.
        return catalina != null && catalina.isUsingApr();
    }

    /**
     * Whether the error, or one of its causes, is the client closing the connection while the
     * response was written.
     */
    public static boolean wasAborted(Throwable throwable) {
        Set<Throwable> seen = new HashSet<>();
        // The seen set ends the walk at a cause already visited, so a cycle in the cause chain
        // cannot loop forever.
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            // ClientAbortException, Tomcat's signal that the client went away, needs no message
            // check.
            if (t instanceof ClientAbortException) {
                return true;
            }
            if (t instanceof SocketException || t instanceof IOException) {
                // Messages are lower-cased with the root locale, so matching does not depend on
                // the default locale. For example, an IOException with the message Broken pipe
                // counts as aborted, and a null message matches nothing.
                String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
                if (message.contains("broken pipe") || message.contains("connection reset")
                        || message.contains("connection was aborted") || message.contains("an established connection was aborted")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The response stream, written with the security context of the thread that asks for it, so
     * that writing from another thread (such as a task that produces the download) acts for the
     * same user.
     */
    public static ServletOutputStream wrapResponseStreamToPreserveSecurityContext(ServletOutputStream out) {
        // Captured once, on the thread that wraps the stream, and reused for every later write.
        final SecurityContext context = SecurityContextHolder.getContext();
        return new ServletOutputStream() {
            private void inContext(IoAction action) throws IOException {
                // The thread's own context is restored in finally, even when a write fails, so a
                // pooled worker thread does not keep the captured user.
                SecurityContext previous = SecurityContextHolder.getContext();
                SecurityContextHolder.setContext(context);
                try {
                    action.run();
                } finally {
                    SecurityContextHolder.setContext(previous);
                }
            }

            @Override
            public void write(int b) throws IOException {
                inContext(() -> out.write(b));
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                inContext(() -> out.write(b, off, len));
            }

            @Override
            public void flush() throws IOException {
                inContext(out::flush);
            }

            @Override
            public void close() throws IOException {
                inContext(out::close);
            }

            // isReady and setWriteListener go straight to the wrapped stream, without the captured
            // context.
            @Override
            public boolean isReady() {
                return out.isReady();
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                out.setWriteListener(writeListener);
            }
        };
    }

    @FunctionalInterface
    private interface IoAction {
        void run() throws IOException;
    }
}
