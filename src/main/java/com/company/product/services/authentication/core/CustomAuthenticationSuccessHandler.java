/*
 * Redirects a user who has just logged in to an address from their account's tenant. When mode is
 * bmr, the target is the bmr point, with the mpwd and infos request values URL-encoded; otherwise
 * it is the tenant's entry point.
 */
package com.company.product.services.authentication.core;

import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.multitenancy.core.web.HttpEndpointInfo;
import com.ibm.icu.text.MessageFormat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

@Component
public class CustomAuthenticationSuccessHandler implements AuthenticationSuccessHandler {

    @Override
    public void onAuthenticationSuccess(
        HttpServletRequest request,
        HttpServletResponse response,
        Authentication authentication
    ) throws IOException {
        // Only a UserAuthenticationToken carries the account whose tenant picks the target; any
        // other Authentication gets no redirect, and the response is left untouched.
        if (authentication instanceof UserAuthenticationToken) {
            UserAuthenticationToken token = (UserAuthenticationToken) authentication;
            String tid = token.getAccountInfo().getTenantIdentifier();
            HttpEndpointInfo hei = HttpEndpointInfo.create(tid);

            // bmr mode: forward the bmr parameters to the bmr point
            if (request.getParameter("mode") != null && request.getParameter("mode").equals("bmr")) {
                // Each value is re-encoded so a reserved character cannot split the query; for
                // example, mpwd "a b&c" is sent as a+b%26c.
                response.sendRedirect(hei.getBmrPoint()
                        + MessageFormat.format("?mode=bmr&mpwd={0}&infos={1}", encode(request.getParameter("mpwd")), encode(request.getParameter("infos"))));
            }
            // default entry point
            else {
                response.sendRedirect(hei.getEntryPoint());
            }
        }
    }

    // Query parameter values must be re-encoded before being put back into a URL
    private static String encode(String value) throws UnsupportedEncodingException {
        // A missing parameter stays null instead of being passed to URLEncoder.
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
}
