/*
 * Binds each web request to a tenant by its path, setting the thread's tenant identifier through
 * MultitenancyInfoService before the request goes on and resetting it afterwards.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.constants.CommonConstants;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Web filter that sets the tenant the request works for: tenant tid for "/t/tid/c/...", whose
 * request it forwards to the same path under "/c", and the master tenant for any other path. The
 * thread's tenant is cleared when the request is done.
 */
public class TenantFilter implements Filter {

    /**
     * "/t/tid/c/...": the tenant, then the path under "/c".
     */
    private static final Pattern TENANT_PATH = Pattern.compile(
            "^" + CommonConstants.URL_ROOT_TENANT + "/([^/]+)(" + CommonConstants.URL_ROOT_MAIN + "(?:/.*)?)$");

    @Override
    public void init(FilterConfig filterConfig) {
        /* nothing to set up */
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // The context path is cut off first, so the pattern sees only the path inside the
        // application; with context path "/app", only what follows "/app" is matched.
        Matcher tenantPath = TENANT_PATH.matcher(httpRequest.getRequestURI().substring(httpRequest.getContextPath().length()));
        try {
            if (tenantPath.matches()) {
                // Group 1 is taken from the path as it is. It must be set before the forward so
                // that the forwarded request runs for that tenant.
                MultitenancyInfoService.setTenantIdentifier(tenantPath.group(1));
                // The forward takes the place of chain.doFilter, so the rest of this chain is not
                // run for a tenant path.
                request.getRequestDispatcher(tenantPath.group(2)).forward(request, response);
            } else {
                // Every path that doesn't match works for the master tenant.
                MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
                chain.doFilter(request, response);
            }
        } finally {
            // This runs even when the chain or the forward throws, so a pooled thread never
            // carries this request's tenant into the next one.
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        }
    }

    @Override
    public void destroy() {
        /* nothing to release */
    }
}
