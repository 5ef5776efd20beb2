/*
 * Writes and clears the remember-me cookie on a response. setCookie builds the text
 * login:expiry:signature, with the signature a SHA-256 hex digest of the login, the expiry and the
 * stored password hash. It then encodes that text as unpadded URL-safe Base64. removeCookie sends
 * the same cookie name with an empty value and zero max age.
 */
package com.company.product.services.authentication.core.utils;

import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.services.authentication.user.model.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The remember-me cookie of the sign-in page. Its value holds the login, the expiry time and a
 * digest of both with the user's stored password hash, so a password change makes old cookies
 * worthless.
 */
public final class RememberMeUtils {

    public static final String COOKIE_NAME = "remember-me-1518009026";

    /**
     * Fourteen days, used both as the cookie's max age and for the expiry inside the value.
     */
    private static final int MAX_AGE_SECONDS = (int) TimeUnit.DAYS.toSeconds(14);

    private RememberMeUtils() {
    }

    public static void setCookie(WrappedHttpResponse response, User user) {
        // Expiry in epoch milliseconds, 1,209,600,000 ms past now.
        long expires = System.currentTimeMillis() + MAX_AGE_SECONDS * 1000L;
        String signature = DigestUtils.sha256Hex(user.getLogin() + ":" + expires + ":" + user.getPasswordHash());
        String value = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((user.getLogin() + ":" + expires + ":" + signature).getBytes(StandardCharsets.UTF_8));
        response.addCookie(createCookie(value, MAX_AGE_SECONDS));
    }

    public static void removeCookie(WrappedHttpResponse response) {
        // A max age of zero asks the browser to delete the cookie; the shared createCookie keeps
        // the same name and path, so it replaces the earlier one.
        response.addCookie(createCookie("", 0));
    }

    private static Cookie createCookie(String value, int maxAge) {
        Cookie cookie = new Cookie(COOKIE_NAME, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        // The cookie is hidden from page scripts and marked to travel only over secure
        // connections.
        cookie.setHttpOnly(true);
        cookie.setSecure(true);
        return cookie;
    }
}
