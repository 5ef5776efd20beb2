/*
 * Sends simple requests with HttpURLConnection. It can read a page as text, read the server's Date
 * header, follow redirects by hand to check that a URL exists, and stream a download to a file
 * with progress reports and a stop check. Each method opens its own connection and disconnects it
 * in finally. Only exists never throws; its failures are reported in the returned ExistsResponse.
 */
package com.company.product.utils.net;

import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * Plain HTTP requests: reading a page, checking and downloading a file, the server's clock.
 */
public final class HttpUtils {

    /**
     * Timeouts used by every method except readHtmlPage, which takes its own from the caller.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 30_000;
    private static final int DEFAULT_READ_TIMEOUT_MS = 60_000;
    /**
     * The redirect loop makes at most this many plus one requests.
     */
    private static final int MAX_REDIRECTS = 10;

    private HttpUtils() {
    }

    /**
     * The page's body as UTF-8 text.
     */
    public static String readHtmlPage(String url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // The body is decoded as UTF-8 whatever charset the server names; an error status makes
        // getInputStream throw IOException.
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The server's "Date" header, as the server wrote it.
     */
    public static String getServerTime(String url) throws HttpUtilsException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD asks for headers only, so no body is transferred just to learn the time.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
            try {
                // Sends the request; the Date header is read whatever the status, so an error page
                // that carries a date still gives a result.
                connection.getResponseCode();
                String date = connection.getHeaderField("Date");
                if (date == null) {
                    // Thrown inside the outer try, but HttpUtilsException is not an IOException,
                    // so it reaches the caller unwrapped.
                    throw new HttpUtilsException("The server at " + url + " sent no date");
                }
                return date;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new HttpUtilsException("Cannot get the time of the server at " + url, e);
        }
    }

    /**
     * Checks the URL with a HEAD request, following redirects.
     */
    public static ExistsResponse exists(String url) {
        ExistsResponse response = new ExistsResponse();
        try {
            URL current = new URL(url);
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                // Redirects are followed here rather than by the connection, so the final URL and
                // the redirect limit are known.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
                try {
                    int code = connection.getResponseCode();
                    // Only a 3xx with a Location header counts as a redirect; a 3xx without one is
                    // returned as a final response that does not exist.
                    if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                        // Location is resolved against the current URL, so relative redirects
                        // work.
                        current = new URL(current, connection.getHeaderField("Location"));
                        continue;
                    }
                    response.setHttpCode(code).setHttpMessage(connection.getResponseMessage()).setTargetUrl(current)
                            .setContentLength(connection.getContentLengthLong()).setExists(code >= 200 && code < 300);
                    return response;
                } finally {
                    connection.disconnect();
                }
            }
            // After 11 redirects the result keeps httpCode 0 and exists false, with the last URL
            // reached.
            return response.setHttpMessage("Too many redirects").setTargetUrl(current);
        } catch (IOException e) {
            // A malformed URL or a connection failure is returned as the exception, with exists
            // left false.
            return response.setException(e);
        }
    }

    /**
     * Downloads the URL to the file, reporting progress (0 to 100) when the size is known.
     *
     * @throws IOException also when the listener asks to stop
     */
    public static void downloadToFile(String url, File file, ProgressListener progressListener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(DEFAULT_READ_TIMEOUT_MS);
        // The file is created or overwritten at once, so a stopped or failed download leaves the
        // bytes written so far in it.
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
            // -1 when the server announces no size, which turns progress reporting off.
            long total = connection.getContentLengthLong();
            long copied = 0;
            int lastReported = -1;
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (progressListener != null) {
                    try {
                        // Checked before each chunk is written, so a stop takes effect within one
                        // 64 KiB read.
                        progressListener.assertNotStopped();
                    } catch (ExecutionStoppedException e) {
                        throw new IOException("Download stopped", e);
                    }
                }
                out.write(buffer, 0, read);
                copied += read;
                if (progressListener != null && total > 0) {
                    // For example, 333 bytes copied of 1000 gives 33; multiplying first keeps the
                    // integer division exact enough, and a long holds the product for large files.
                    int progress = (int) (copied * 100 / total);
                    // Reports only when the whole percentage changes, so each value from 0 to 100
                    // is reported at most once.
                    if (progress != lastReported) {
                        progressListener.report(progress);
                        lastReported = progress;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
